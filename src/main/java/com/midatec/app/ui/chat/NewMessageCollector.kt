/*
 * Listens for new-message events and reloads one contact's conversation through the view model.
 */
package com.midatec.app.ui.chat

import com.midatec.app.service.NewMessageEvent
import kotlinx.coroutines.flow.FlowCollector

class NewMessageCollector(
    private val contactId: Long,
    private val viewModel: ChatViewModel
) : FlowCollector<NewMessageEvent> {
    override suspend fun emit(event: NewMessageEvent) {
        // Events whose contactId differs are dropped without any call.
        if (event.contactId == contactId) viewModel.loadConversation(contactId)
    }
}
