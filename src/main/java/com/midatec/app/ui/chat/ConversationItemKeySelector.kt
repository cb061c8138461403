/*
 * Returns each conversation item's own key property, unchanged, as the selected key.
 */
package com.midatec.app.ui.chat

internal object ConversationItemKeySelector : (ConversationItem) -> Any {
    override fun invoke(it: ConversationItem): Any = it.key
}
