/*
 * When invoked as a callback, hides the image viewer by setting its shared flag to false.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class CloseImageViewerAction(
    private val imageViewerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        imageViewerState.value = false
    }
}
