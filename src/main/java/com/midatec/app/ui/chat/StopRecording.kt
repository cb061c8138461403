package com.midatec.app.ui.chat

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState

internal class StopRecording(
    private val recorder: MutableState<MediaRecorder?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingStopped: MutableState<Boolean>,
    private val recordingStartedAt: MutableState<Long?>,
) : Function0<Unit> {
    override fun invoke() {
        // stop() must come before release(). Nulling the recorder afterwards makes repeat calls
        // skip both through the safe calls.
        // stop() throws when no audio was captured yet; release still runs.
        runCatching { recorder.value?.stop() }
        recorder.value?.release()
        recorder.value = null
        isRecording.value = false
        recordingStopped.value = true
        recordingStartedAt.value = null
    }
}
