/*
 * Hides the messages captured at construction, then closes the conversation menu.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import com.midatec.app.domain.model.Message

internal class HideVisibleMessagesLambda(
  private val visibleMessages: List<Message>,
  private val hiddenMessageIds: MutableState<Set<Long>>,
  private val showConversationMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // Replaces the whole set, so ids hidden earlier that are not in visibleMessages show again.
    hiddenMessageIds.value = visibleMessages.map { it.id }.toSet()
    showConversationMenu.value = false
  }
}
