package com.midatec.app.ui.chat

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.data.remote.dto.WhatsAppCallDto
import com.midatec.app.service.WebRtcCallClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val EndedCallStates = setOf(
    "ended",
    "rejected",
    "failed",
    "missed",
    "terminated",
    "timeout"
)

private suspend fun rejectIncoming(
    api: WhatsAppApi,
    token: String?,
    call: MutableState<WhatsAppCallDto?>,
    callState: MutableState<String>
) {
    val authToken = authorization(token) ?: error("Sign in again to reject this call.")
    // With no current call there is nothing to send, and the state stays unchanged.
    val currentCall = currentCall(call) ?: return
    val response = api.rejectWhatsAppCall(authToken, currentCall.id)
    if (!response.isSuccessful) {
        error(displayError(response.code(), response.errorBody()?.string()))
    }

    // The state changes only after the server accepted the request; a failure throws to the caller
    // instead.
    setCallState(callState, "rejected")
}

private suspend fun terminateCall(
    api: WhatsAppApi,
    token: String?,
    call: MutableState<WhatsAppCallDto?>,
    callState: MutableState<String>
) {
    val authToken = authorization(token) ?: error("Sign in again to end this call.")
    val currentCall = currentCall(call) ?: return
    val response = api.terminateWhatsAppCall(authToken, currentCall.id)
    if (!response.isSuccessful) {
        error(displayError(response.code(), response.errorBody()?.string()))
    }

    setCallState(callState, "ended")
}

private fun leaveCall(
    scope: CoroutineScope,
    incoming: Boolean,
    navController: NavController,
    callState: MutableState<String>,
    api: WhatsAppApi,
    token: String?,
    call: MutableState<WhatsAppCallDto?>,
    errorMessage: MutableState<String?>,
    audioManager: AudioManager,
    previousSpeaker: Boolean,
    previousAudioMode: Int,
    peer: MutableState<WebRtcCallClient?>
) {
    scope.launch {
        try {
            // Only an incoming call still ringing is rejected; anything else is terminated unless
            // it is already in a terminal state.
            val shouldReject = incoming && currentCallState(callState) == "ringing"
            if (shouldReject) {
                rejectIncoming(api, token, call, callState)
            } else {
                val currentCall = currentCall(call)
                val shouldTerminate = currentCall != null && currentCall.state !in EndedCallStates
                if (shouldTerminate) {
                    terminateCall(api, token, call, callState)
                }
            }
        } catch (e: Exception) {
            setErrorMessage(errorMessage, e.message ?: "Could not finish the WhatsApp call.")
        } finally {
            // Cleanup and navigation run even when reject or terminate threw, so the user always
            // leaves the screen; the error is only recorded.
            releasePeer(audioManager, previousSpeaker, previousAudioMode, peer)
            navController.popBackStack()
        }
    }
}

private fun minimizeCall(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return false
    }

    val activity = context.findActivity() ?: return false
    // Entering picture-in-picture can throw, so any failure reports false instead.
    return runCatching {
        activity.enterPictureInPictureMode(
            PictureInPictureParams
                .Builder()
                .setAspectRatio(Rational(9, 16))
                .build()
        )
    }.getOrDefault(false)
}

/**
 * Unwraps ContextWrapper layers; returns null when none of them is an Activity.
 */
fun Context.findActivity(): Activity? {
    var candidate: Context = this
    while (candidate is ContextWrapper) {
        if (candidate is Activity) {
            return candidate
        }
        candidate = candidate.baseContext
    }
    return null
}
