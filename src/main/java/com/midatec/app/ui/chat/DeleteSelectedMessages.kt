/*
 * Deletes every selected message in one contact's conversation. Each message is hidden locally
 * before the view model is asked to delete it, and then the selection is cleared.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

class DeleteSelectedMessages(
    private val selectedMessageIds: MutableState<Set<Long>>,
    private val viewModel: ChatViewModel,
    private val contactId: Long,
    private val hiddenMessageIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // With an empty selection no delete runs, and only the clear below happens.
        selectedMessageIds.value.forEach { id ->
            hiddenMessageIds.value = hiddenMessageIds.value + id
            viewModel.deleteMessage(contactId, id)
        }
        selectedMessageIds.value = emptySet()
    }
}
