/*
 * Runs a suspending call action, turning ordinary exceptions into a logged error, an error message
 * and a reset call state.
 */
package com.midatec.app.ui.chat

import android.util.Log

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun runWhatsAppCallAction(
    action: suspend () -> Unit,
    incoming: Boolean,
    errorMessage: MutableState<String?>,
    callState: MutableState<String>
) {
    try {
        action()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates rather than being shown as a failed
        // call.
        throw error
    } catch (error: Exception) {
        Log.e("WhatsAppCallScreen", "WhatsApp call action failed after microphone permission", error)
        errorMessage.value = error.message ?: "WhatsApp call could not be started."
        callState.value = if (incoming) "ringing" else "failed"
    }
}
