/*
 * Turns a contact into a list key: its id as a string.
 */
package com.midatec.app.ui.chat

import com.midatec.app.domain.model.Contact

internal object ContactIdSelector : (Contact) -> String {
    override fun invoke(it: Contact) = it.id.toString()
}
