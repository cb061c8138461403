/*
 * Flips the speaker flag first, then pushes the new value to AudioManager, so both always agree
 * after a tap.
 */
package com.midatec.app.ui.chat

import android.media.AudioManager
import androidx.compose.runtime.MutableState

internal fun toggleSpeakerAction(
    audioManager: AudioManager,
    isSpeakerEnabled: MutableState<Boolean>
): () -> Unit {
    return {
        isSpeakerEnabled.value = !isSpeakerEnabled.value
        audioManager.isSpeakerphoneOn = isSpeakerEnabled.value
    }
}
