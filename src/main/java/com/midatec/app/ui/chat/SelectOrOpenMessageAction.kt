/*
 * Handles a tap on a message: during an active multi-selection it adds that message's id;
 * otherwise it opens the message as the single selection.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import com.midatec.app.domain.model.Message

internal class SelectOrOpenMessageAction(
    private val item: ConversationItem,
    private val selectedMessageIds: MutableState<Set<Long>>,
    private val selectedMessage: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            // Adding an id that is already selected leaves the set unchanged.
            selectedMessageIds.value = selectedMessageIds.value + (item as ConversationItem.Single).message.id
        } else {
            selectedMessage.value = (item as ConversationItem.Single).message
        }
    }
}
