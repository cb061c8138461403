/*
 * Rejects an incoming call and leaves the screen by popping the back stack; on failure it shows
 * the error and sets the state back to ringing.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.data.remote.dto.WhatsAppCallDto

internal suspend fun rejectIncomingCall(
    navController: NavController,
    api: WhatsAppApi,
    token: String?,
    call: MutableState<WhatsAppCallDto?>,
    callState: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    try {
        rejectIncoming(api, token, call, callState)
        // Reached only if rejectIncoming returned without throwing.
        navController.popBackStack()
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Could not reject the call."
        callState.value = "ringing"
    }
}
