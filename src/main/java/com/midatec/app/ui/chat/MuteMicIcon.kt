/*
 * Builds a white microphone icon as a composable lambda that reads isMuted.value at draw time, so
 * it recomposes with the state. The description names the opposite action: muted shows MicOff with
 * "Unmute microphone".
 */
package com.midatec.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal fun muteMicIcon(
    isMuted: MutableState<Boolean>
): @Composable () -> Unit {
    return {
        Icon(
            imageVector = if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = if (isMuted.value) "Unmute microphone" else "Mute microphone",
            tint = Color.White
        )
    }
}
