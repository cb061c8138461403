/*
 * Click handler that flips the shared attach-menu flag between shown and hidden.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ToggleAttachMenu(
    private val showAttachMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showAttachMenu.value = !showAttachMenu.value
    }
}
