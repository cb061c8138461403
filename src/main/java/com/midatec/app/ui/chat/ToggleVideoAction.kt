/*
 * Flips the video flag and passes the new value to the client; with no client, only the flag
 * changes.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import com.midatec.app.service.WebRtcCallClient

internal fun toggleVideoAction(
    isVideoEnabled: MutableState<Boolean>,
    clientState: MutableState<WebRtcCallClient?>
): () -> Unit {
    return {
        isVideoEnabled.value = !isVideoEnabled.value
        clientState.value?.setVideoEnabled(isVideoEnabled.value)
    }
}
