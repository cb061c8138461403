/*
 * Switches the shared translation flag on, leaving existing translations and errors as they are.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class EnableTranslationAction(
    private val translationEnabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        translationEnabled.value = true
    }
}
