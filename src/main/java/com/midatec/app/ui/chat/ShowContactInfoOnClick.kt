/*
 * Click handler that sets the shared showContactInfo flag to true. It never sets it back to false.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

class ShowContactInfoOnClick(
    private val showContactInfo: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showContactInfo.value = true
    }
}
