/*
 * Closes the conversation menu, then asks the view model to load the conversation for the stored
 * contact id.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class LoadConversationLambda(
  private val viewModel: ChatViewModel,
  private val contactId: Long,
  private val showConversationMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showConversationMenu.value = false
    viewModel.loadConversation(contactId)
  }
}
