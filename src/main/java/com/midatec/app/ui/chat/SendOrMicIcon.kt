/*
 * Picks the send button's icon and accessibility label from three composer states. Only a blank
 * text, no pending attachments and no voice file give the microphone. Any one of them, such as a
 * single attachment, gives send.
 */
package com.midatec.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import java.io.File

internal class SendOrMicIcon(
    private val text: MutableState<String>,
    private val pendingAttachments: MutableState<List<PendingAttachment>>,
    private val voiceFile: MutableState<File?>,
) {
    @Composable
    operator fun invoke() {
        // With nothing to send, the button records a voice message instead.
        Icon(
            imageVector = if (text.value.isBlank() && pendingAttachments.value.isEmpty() && voiceFile.value == null) Icons.Default.Mic else Icons.Default.Send,
            contentDescription = if (text.value.isBlank() && pendingAttachments.value.isEmpty() && voiceFile.value == null) "Record voice message" else "Send message",
            tint = Color(0xFF128C7E),
        )
    }
}
