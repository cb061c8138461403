/*
 * Click callback that only sets showNewMessage to true; it never sets it back to false.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowNewMessageClick(
    private val showNewMessage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNewMessage.value = true
    }
}
