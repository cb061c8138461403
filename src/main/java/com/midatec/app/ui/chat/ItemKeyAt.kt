package com.midatec.app.ui.chat

import com.midatec.app.domain.model.Contact

// Resolves the list key for the item at the given index.
internal class ItemKeyAt(
    private val key: (Contact) -> String,
    private val items: List<Contact>
) : (Int) -> String {
    /**
     * The index must be within items. For example, three items accept indexes 0 to 2.
     */
    override fun invoke(index: Int) = key(items[index])
}
