package com.midatec.app.ui.chat

import com.midatec.app.domain.model.Contact

// Resolves the content type for the item at the given index.
internal class ItemContentTypeAt(
    private val contentType: (Contact) -> Nothing?,
    private val items: List<Contact>
) : (Int) -> Nothing? {
    /**
     * The index must be within items. The result is always null for any contact.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
