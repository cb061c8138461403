/*
 * Finishes a voice note and passes it to the view model for upload, with progress reported through
 * the shared uploadProgress map. A live recording is stopped and released first, while an already
 * stopped one is sent as it stands.
 */
package com.midatec.app.ui.chat

import android.media.MediaRecorder
import android.os.Handler

import androidx.compose.runtime.MutableState

import java.io.File

/** Stops the recorder and sends the recorded voice note. */
internal class StopAndSendVoice(
    private val isRecording: MutableState<Boolean>,
    private val recorder: MutableState<MediaRecorder?>,
    private val voiceFile: MutableState<File?>,
    private val viewModel: ChatViewModel,
    private val contactId: Long,
    private val mainHandler: Handler,
    private val uploadProgress: MutableState<Map<String, UploadProgress>>,
    private val recordingStopped: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When recording has already stopped, this block is skipped and the existing file is sent
        // as is.
        if (isRecording.value) {
            // stop() throws when no audio was captured yet; that file holds nothing to send.
            recorder.value?.apply {
                runCatching { stop() }.onFailure { voiceFile.value?.delete(); voiceFile.value = null }
                release()
            }
            recorder.value = null
            isRecording.value = false
        }
        // If the file is gone, for example after a failed stop, nothing is sent and
        // recordingStopped keeps its value.
        voiceFile.value?.takeIf(File::exists)?.let { f ->
            viewModel.sendMedia(contactId, filePart(f, UploadProgressListener(f, mainHandler, uploadProgress)))
            voiceFile.value = null
            recordingStopped.value = false
        }
    }
}
