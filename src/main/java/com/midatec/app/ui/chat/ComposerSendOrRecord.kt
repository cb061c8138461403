/*
 * Chooses, on each press of the composer's trailing button, between starting a voice note and
 * sending what is composed. The check reads the current values of three shared states, so the same
 * instance stays correct as the text, attachments and voice file change. Everything else is passed
 * on unchanged to sendComposerMessage.
 */
package com.midatec.app.ui.chat

import android.content.Context
import android.os.Handler

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.midatec.app.domain.model.Message

import java.io.File

/**
 * The composer's trailing action. With non-blank text, staged attachments or a
 * recorded voice note it sends; otherwise it asks for audio permission to begin
 * a voice note.
 */
internal class ComposerSendOrRecord(
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val text: MutableState<String>,
    private val pendingAttachments: MutableState<List<PendingAttachment>>,
    private val voiceFile: MutableState<File?>,
    private val viewModel: ChatViewModel,
    private val contactId: Long,
    private val accountId: State<Long?>,
    private val canSendMessages: MutableState<Boolean?>,
    private val mainHandler: Handler,
    private val uploadProgress: MutableState<Map<String, UploadProgress>>,
    private val replyMessage: MutableState<Message?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Any one of the three is enough to send; text made only of spaces counts as blank, so it
        // leads to the permission request instead.
        if (text.value.isBlank() && pendingAttachments.value.isEmpty() && voiceFile.value == null) {
            // The grant or denial arrives in the launcher's callback, not here; this call only
            // starts the request.
            recordPermission.launch(android.Manifest.permission.RECORD_AUDIO)
        } else {
            sendComposerMessage(
                viewModel, contactId, accountId, canSendMessages, voiceFile,
                mainHandler, uploadProgress, replyMessage, pendingAttachments, text, context
            )
        }
    }
}
