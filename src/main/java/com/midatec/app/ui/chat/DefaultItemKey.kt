/*
 * Ignores its argument and always returns null, so no key is given.
 */
package com.midatec.app.ui.chat

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
