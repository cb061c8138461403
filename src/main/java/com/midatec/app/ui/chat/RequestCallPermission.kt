/*
 * Sends a WhatsApp call-permission request for one contact and reports the outcome through
 * callState or errorMessage.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.data.remote.dto.WhatsAppCallPermissionRequest

import kotlinx.coroutines.CancellationException

internal suspend fun requestCallPermission(
    api: WhatsAppApi,
    accountId: Long,
    contactId: Long,
    token: String?,
    callState: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    try {
        // A null authorization makes error() throw IllegalStateException, and the generic catch
        // below turns that into the shown message.
        val auth = authorization(token) ?: error("Sign in again to request call permission.")
        val response = api.requestCallPermission(
            auth,
            WhatsAppCallPermissionRequest(
                whatsappAccountId = accountId,
                contactId = contactId,
                body = "May we call you on WhatsApp to help with your request?"
            )
        )
        if (!response.isSuccessful) {
            // Non-2xx responses become an exception whose message comes from displayError, built
            // from the status code and the error body.
            error(displayError(response.code(), response.errorBody()?.string()))
        }
        callState.value = "permission request sent"
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Could not request call permission."
    }
}
