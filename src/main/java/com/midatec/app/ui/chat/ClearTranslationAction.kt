/*
 * Turns translation off, discards every stored translation and clears any error, returning all
 * three shared states to their idle values.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ClearTranslationAction(
    private val translationEnabled: MutableState<Boolean>,
    private val translations: MutableState<Map<Long, String>>,
    private val translationError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        translationEnabled.value = false
        translations.value = emptyMap()
        translationError.value = null
    }
}
