/*
 * Closes the conversation menu, then shows a short toast confirming a report; nothing is sent from
 * this class.
 */
package com.midatec.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ReportSubmittedToastLambda(
  private val context: Context,
  private val showConversationMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showConversationMenu.value = false
    Toast.makeText(context, "Report submitted for review.", Toast.LENGTH_SHORT).show()
  }
}
