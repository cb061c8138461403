/*
 * Builds the bearer header and error text for WhatsApp call requests, and runs the audio and
 * WebRTC peer lifecycle that a call screen shares through MutableState holders. startOutgoingCall
 * switches the audio through startPeer, stores the peer, creates an offer and sends it to the
 * server. markConnected later sends one confirmation for the returned call. releasePeer closes the
 * peer and restores the audio settings captured before the call. The peer's status callback posts
 * to a main-thread Handler, so its state writes happen there.
 */
package com.midatec.app.ui.chat

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import androidx.compose.runtime.MutableState
import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.data.remote.dto.WhatsAppCallDto
import com.midatec.app.data.remote.dto.WhatsAppStartCallRequest
import com.midatec.app.service.WebRtcCallClient
import java.util.concurrent.CancellationException
import org.json.JSONObject

// WhatsApp call screen helpers: the authorization and error-message helpers, peer
// teardown, the connected-state confirmation and the peer start-up that wires status
// changes back to the UI state.

internal fun authorization(token: String?): String? = token?.takeIf(String::isNotBlank)?.let { "Bearer $it" }

/**
 * markConnected and startOutgoingCall both pass the result on as error text; for example, a body
 * {"message":"Busy"} gives Busy.
 */
internal fun displayError(responseCode: Int, errorBody: String?): String {
    // A missing or non-JSON body, or a blank message, falls back to the code, e.g. 500 gives
    // "WhatsApp call request failed (500)."
    val message = runCatching { JSONObject(errorBody.orEmpty()).optString("message") }.getOrNull()
    return message?.takeIf(String::isNotBlank) ?: "WhatsApp call request failed ($responseCode)."
}

/**
 * Closes the peer and clears the holder, so a second call finds nothing to close and only writes
 * the saved audio values again. previousSpeaker and previousAudioMode must be the values read
 * before startPeer switched the audio mode.
 */
internal fun releasePeer(
    audioManager: AudioManager,
    previousSpeaker: Boolean,
    previousAudioMode: Int,
    peer: MutableState<WebRtcCallClient?>
) {
    peer.value?.close()
    peer.value = null
    // Restores the speaker and mode captured before startPeer changed them.
    audioManager.isSpeakerphoneOn = previousSpeaker
    audioManager.mode = previousAudioMode
}

/**
 * Tells the server that the current call connected, at most once while a request is pending or has
 * succeeded, and moves callState to connected only after the server accepts.
 */
internal suspend fun markConnected(
    incoming: Boolean,
    api: WhatsAppApi,
    call: MutableState<WhatsAppCallDto?>,
    connectedRequestSent: MutableState<Boolean>,
    hasPreAccepted: MutableState<Boolean>,
    token: String?,
    callState: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Without a call session there is nothing to confirm, and the flag is left untouched.
    val currentCall = call.value ?: return
    // Incoming calls are only confirmed once they have been pre-accepted.
    if (connectedRequestSent.value || (incoming && !hasPreAccepted.value)) return
    // Set before the request so repeated triggers send only one confirmation; every failure path
    // clears it.
    connectedRequestSent.value = true
    try {
        // error throws inside the try, so a missing token is reported through errorMessage like a
        // failed request, and the flag is cleared.
        val authorization = authorization(token) ?: error("Sign in again to continue the call.")
        val response = api.markWhatsAppCallConnected(authorization, currentCall.id)
        // The server's message, or the code fallback from displayError, becomes the exception text
        // shown in the catch.
        if (!response.isSuccessful) throw IllegalStateException(displayError(response.code(), response.errorBody()?.string()))
        // A body without a call keeps the current one.
        call.value = response.body()?.call ?: currentCall
        callState.value = "connected"
    } catch (throwable: Exception) {
        // Cancellation is rethrown so the coroutine still stops, and the flag is cleared so a
        // later attempt can confirm again.
        if (throwable is CancellationException) {
            connectedRequestSent.value = false
            throw throwable
        }
        connectedRequestSent.value = false
        errorMessage.value = throwable.message ?: "Could not confirm that the WhatsApp call connected."
    }
}

/**
 * Switches the audio to communication mode with the chosen speaker setting and builds a WebRTC
 * client whose status callback updates the UI state. The client is returned, not stored, so the
 * caller must put it in peer, as startOutgoingCall does through setPeer.
 */
internal fun startPeer(
    audioManager: AudioManager,
    context: Context,
    isSpeakerEnabled: MutableState<Boolean>,
    mainHandler: Handler,
    incoming: Boolean,
    peerConnected: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    hasPreAccepted: MutableState<Boolean>,
    previousSpeaker: Boolean,
    previousAudioMode: Int,
    peer: MutableState<WebRtcCallClient?>,
    callState: MutableState<String>
): WebRtcCallClient {
    // The mode changes before the client exists, so the caller must capture previousAudioMode
    // beforehand for releasePeer to write back.
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.isSpeakerphoneOn = isSpeakerEnabled.value
    return WebRtcCallClient(
        context,
        false,
        null,
        null,
        null,
        IceCandidateIgnorer,
        { state ->
            mainHandler.post {
                // The callback is posted to mainHandler, so state writes happen on the main
                // thread. A connected status only sets peerConnected, and callState becomes
                // connected only through markConnected. Statuses other than these three are
                // ignored.
                when (state) {
                    "connected" -> peerConnected.value = true
                    "failed" -> {
                        errorMessage.value = "The call connection failed. Check your network and try again."
                        // A failure before the incoming call was pre-accepted tears the peer down
                        // and goes back to ringing, so the call can still be answered.
                        if (incoming && !hasPreAccepted.value) {
                            releasePeer(audioManager, previousSpeaker, previousAudioMode, peer)
                            callState.value = "ringing"
                        } else {
                            // For an outgoing call, or an incoming one already pre-accepted, the
                            // failure is final and the peer stays in the holder.
                            callState.value = "failed"
                        }
                    }
                    "reconnecting" -> callState.value = "reconnecting"
                }
            }
        }
    )
}

// Outgoing WhatsApp call flow: prepares the peer, sends the offer, starts the call on the
// server and updates the UI state, releasing the peer when the call cannot be started.
internal suspend fun startOutgoingCall(
    api: WhatsAppApi,
    accountId: Long,
    contactId: Long,
    token: String?,
    errorMessage: MutableState<String?>,
    callState: MutableState<String>,
    audioManager: AudioManager,
    context: Context,
    isSpeakerEnabled: MutableState<Boolean>,
    mainHandler: Handler,
    incoming: Boolean,
    peerConnected: MutableState<Boolean>,
    hasPreAccepted: MutableState<Boolean>,
    previousSpeaker: Boolean,
    previousAudioMode: Int,
    peer: MutableState<WebRtcCallClient?>,
    call: MutableState<WhatsAppCallDto?>,
) {
    // This throws before the try, when no peer exists yet, so nothing needs releasing.
    val authorization = authorization(token) ?: error("Sign in again to make a WhatsApp call.")
    setErrorMessage(errorMessage, null); setCallState(callState, "preparing call")
    try {
        val session = startPeer(
            audioManager,
            context,
            isSpeakerEnabled,
            mainHandler,
            incoming,
            peerConnected,
            errorMessage,
            hasPreAccepted,
            previousSpeaker,
            previousAudioMode,
            peer,
            callState,
        )
        // The peer is stored before the offer is made, so the catch blocks below can release it if
        // the offer or the server request fails.
        setPeer(peer, session)
        val offerSdp = session.createWhatsAppOffer()
        val response = api.startWhatsAppCall(authorization, WhatsAppStartCallRequest(accountId, contactId, offerSdp))
        // error throws IllegalStateException, and the Exception catch below handles it by
        // releasing the peer and rethrowing.
        if (!response.isSuccessful) error(displayError(response.code(), response.errorBody()?.string()))
        setCall(call, response.body()?.call ?: error("Meta did not return a call session."))
        setCallState(callState, "calling")
    } catch (error: CancellationException) {
        throw error
    } catch (error: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch; an
        // UnsatisfiedLinkError from a native library that fails to load is one. Unlike other
        // failures, it is handled here: the peer is released and the screen shows failed.
        Log.e("WhatsAppCallScreen", "Android could not load the WebRTC audio engine", error)
        releasePeer(audioManager, previousSpeaker, previousAudioMode, peer)
        setErrorMessage(errorMessage, "This device could not load the WhatsApp calling audio engine.")
        setCallState(callState, "failed")
    } catch (error: Exception) {
        Log.e("WhatsAppCallScreen", "Unable to start outgoing WhatsApp call", error)
        // Other failures leave errorMessage and callState as they were and rethrow, so the caller
        // decides what to show.
        releasePeer(audioManager, previousSpeaker, previousAudioMode, peer); throw error
    }
}

/**
 * This and the following helpers only write or read a holder's value; currentCall returns null
 * until setCall stores a session.
 */
internal fun setErrorMessage(errorMessage: MutableState<String?>, message: String?) {
    errorMessage.value = message
}

internal fun setCallState(callState: MutableState<String>, state: String) {
    callState.value = state
}

internal fun setPeer(peer: MutableState<WebRtcCallClient?>, client: WebRtcCallClient?) {
    peer.value = client
}

internal fun setCall(call: MutableState<WhatsAppCallDto?>, value: WhatsAppCallDto?) {
    call.value = value
}

internal fun currentCall(call: MutableState<WhatsAppCallDto?>): WhatsAppCallDto? = call.value

internal fun currentCallState(callState: MutableState<String>): String = callState.value
