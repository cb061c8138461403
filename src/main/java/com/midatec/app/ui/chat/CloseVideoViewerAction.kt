/*
 * When invoked as a callback, hides the video viewer by setting its shared flag to false.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class CloseVideoViewerAction(
    private val videoViewerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        videoViewerState.value = false
    }
}
