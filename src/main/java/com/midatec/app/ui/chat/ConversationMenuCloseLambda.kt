/*
 * Closes the conversation menu by setting its shared visibility flag to false.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ConversationMenuCloseLambda(
  private val showConversationMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showConversationMenu.value = false
  }
}
