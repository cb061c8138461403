/*
 * Callable action that sets the shared showLanguagePicker state to true and never resets it.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowLanguagePickerAction(
    private val showLanguagePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLanguagePicker.value = true
    }
}
