/*
 * Gives every contact a null content type, so list items share no type.
 */
package com.midatec.app.ui.chat

import com.midatec.app.domain.model.Contact

internal object NullContentType : (Contact) -> Nothing? {
    override fun invoke(it: Contact): Nothing? = null
}
