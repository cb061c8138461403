/*
 * Clears the reply draft by writing null into the shared reply state.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import com.midatec.app.domain.model.Message

internal class ReplyClearLambda(
  private val replyMessage: MutableState<Message?>,
) : Function0<Unit> {
  override fun invoke() {
    replyMessage.value = null
  }
}
