package com.midatec.app.ui.chat

import android.media.MediaRecorder

import androidx.compose.runtime.MutableState

import java.io.File

/** Cancels an in-progress or stopped recording and deletes the voice file. */
internal class CancelVoiceRecording(
    private val recorder: MutableState<MediaRecorder?>,
    private val voiceFile: MutableState<File?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingStopped: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This runs whether or not recording is live, then clears both flags so the composer
        // returns to its idle state.
        // stop() throws when no audio was captured yet; release and the file's removal still run.
        recorder.value?.apply { runCatching { stop() }; release() }
        recorder.value = null
        voiceFile.value?.delete()
        voiceFile.value = null
        isRecording.value = false
        recordingStopped.value = false
    }
}
