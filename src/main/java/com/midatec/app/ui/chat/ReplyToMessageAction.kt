/*
 * Starts a reply by storing the item's message as the reply target, focusing the requester's
 * field, and showing the keyboard when a controller exists.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.midatec.app.domain.model.Message

internal class ReplyToMessageAction(
    private val item: ConversationItem,
    private val focusRequester: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val replyMessage: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // The item must be a Single; any other kind makes this cast throw.
        replyMessage.value = (item as ConversationItem.Single).message
        focusRequester.requestFocus()
        keyboard?.show()
    }
}
