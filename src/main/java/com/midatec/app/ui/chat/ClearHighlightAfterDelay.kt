/*
 * Removes a message's highlight after a pause, run as a coroutine body launched by the
 * quoted-message scroll action.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import com.midatec.app.domain.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ClearHighlightAfterDelay(
    private val quoted: Message,
    private val highlightedMessageId: MutableState<Long?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(3000)
        // The id check stops this older timer from clearing a newer highlight that a later jump
        // set on another message.
        if (highlightedMessageId.value == quoted.id) {
            highlightedMessageId.value = null
        }
    }
}
