/*
 * Closes the conversation menu, then shows a short toast saying the contact is blocked; no blocked
 * state is stored here.
 */
package com.midatec.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class BlockContactToastLambda(
  private val context: Context,
  private val showConversationMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showConversationMenu.value = false
    Toast.makeText(context, "This contact is blocked for future account controls.", Toast.LENGTH_SHORT).show()
  }
}
