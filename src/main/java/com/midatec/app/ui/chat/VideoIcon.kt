/*
 * Builds a white camera icon as a composable lambda that reads isVideoEnabled.value at draw time;
 * enabled shows Videocam with "Turn camera off", disabled shows VideocamOff with "Turn camera on",
 * naming the opposite action.
 */
package com.midatec.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal fun videoIcon(
    isVideoEnabled: MutableState<Boolean>
): @Composable () -> Unit {
    return {
        Icon(
            imageVector = if (isVideoEnabled.value) Icons.Default.Videocam else Icons.Default.VideocamOff,
            contentDescription = if (isVideoEnabled.value) "Turn camera off" else "Turn camera on",
            tint = Color.White
        )
    }
}
