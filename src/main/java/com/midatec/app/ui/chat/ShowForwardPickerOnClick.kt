/*
 * Click handler that sets the shared showForwardPicker flag to true. This class never sets it back
 * to false.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

class ShowForwardPickerOnClick(
    private val showForwardPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showForwardPicker.value = true
    }
}
