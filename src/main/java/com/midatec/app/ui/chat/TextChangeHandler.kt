/*
 * onValueChange callback that writes each edited string into the shared text state.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class TextChangeHandler(
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        text.value = it
    }
}
