package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

import java.io.File

/** Discards a recorded voice note without sending it. */
internal class DeleteVoiceFile(
    private val voiceFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // Recorder and recording flags are left untouched; only the file is removed.
        voiceFile.value?.delete()
        voiceFile.value = null
    }
}
