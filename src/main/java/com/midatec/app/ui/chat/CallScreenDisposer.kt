/*
 * Runs call-screen cleanup when a Compose DisposableEffect ends: it clears the activity's
 * call-in-progress flag, then releases the WebRTC peer with the speaker and audio-mode values
 * saved before the call.
 */
package com.midatec.app.ui.chat

import android.content.Context
import android.media.AudioManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.midatec.app.MainActivity
import com.midatec.app.service.WebRtcCallClient

internal class CallScreenDisposer(
    private val context: Context,
    private val audioManager: AudioManager,
    private val previousSpeaker: Boolean,
    private val previousAudioMode: Int,
    private val peer: MutableState<WebRtcCallClient?>,
) : DisposableEffectResult {
    override fun dispose() {
        (context.findActivity() as? MainActivity)?.setWhatsAppCallInProgress(false)
        releasePeer(
            audioManager = audioManager,
            previousSpeaker = previousSpeaker,
            previousAudioMode = previousAudioMode,
            peer = peer
        )
    }
}
