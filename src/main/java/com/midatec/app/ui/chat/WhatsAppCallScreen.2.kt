package com.midatec.app.ui.chat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.data.remote.dto.WhatsAppCallAnswerRequest
import com.midatec.app.data.remote.dto.WhatsAppCallDto
import com.midatec.app.service.WebRtcCallClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
@Composable
internal fun WhatsAppCallScreen(
    api: WhatsAppApi,
    token: String,
    conversationId: String,
    remoteParticipantName: String,
    incomingCallId: String?,
    incomingOfferSdp: String?,
    onFinished: () -> Unit
) {
    // An outgoing call has a null or blank call id and needs no offer, but an incoming call id
    // must come with a non-blank offer SDP. Otherwise composition fails with
    // IllegalArgumentException.
    require(incomingCallId.isNullOrBlank() || !incomingOfferSdp.isNullOrBlank()) {
        "The incoming WhatsApp call was missing its audio offer."
    }
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val incoming = !incomingCallId.isNullOrBlank()
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // The speaker and audio mode are read once, on first composition, so releasePeer can restore
    // them after the call has changed them.
    val previousSpeaker = remember { audioManager.isSpeakerphoneOn }
    val previousAudioMode = remember { audioManager.mode }
    val call = remember { mutableStateOf<WhatsAppCallDto?>(null) }
    val peer = remember { mutableStateOf<WebRtcCallClient?>(null) }
    val callState = remember { mutableStateOf(if (incoming) "ringing" else "starting") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isMuted = remember { mutableStateOf(false) }
    val isPeerReady = remember { mutableStateOf(false) }
    val hasPreAccepted = remember { mutableStateOf(false) }
    val handler = remember { Handler(Looper.getMainLooper()) }
    val pendingMicAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val requestMicrophonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val action = pendingMicAction.value
        // The pending action is cleared before it runs, so a later permission result cannot rerun
        // it. If permission is denied, the action is dropped.
        pendingMicAction.value = null
        if (granted) action?.invoke()
    }

    fun releasePeer() = releasePeer(
        audioManager, previousSpeaker, previousAudioMode, peer
    )

    fun startPeer(incoming: Boolean): WebRtcCallClient = startPeer(
        audioManager, context, isPeerReady, handler, incoming, isMuted,
        errorMessage, hasPreAccepted, previousSpeaker, previousAudioMode,
        peer, callState
    )

    // Pre-accepts the incoming call by sending the local SDP answer for its offer.
    suspend fun answerIncomingCall() {
        val authorization = authorization(token) ?: throw IllegalStateException("Sign in again to answer the call.")
        val currentCall = call.value ?: throw IllegalStateException("The incoming call could not be loaded.")
        val offer = currentCall.offerSdp ?: throw IllegalStateException("The incoming call has no valid audio offer.")
        errorMessage.value = null
        callState.value = "answering"
        try {
            val session = startPeer(incoming)
            // The peer is stored before the network answer so releasePeer can tear it down if a
            // later step throws.
            peer.value = session
            val answer = session.createWhatsAppAnswer(offer)
            val response = api.answerWhatsAppCall(
                authorization,
                currentCall.id,
                WhatsAppCallAnswerRequest(answer)
            )
            if (!response.isSuccessful) {
                throw IllegalStateException(displayError(response.code(), response.errorBody()?.string()))
            }
            // If the response body has no call, the loaded call is kept.
            call.value = response.body()?.call ?: currentCall
            hasPreAccepted.value = true
            callState.value = "pre_accepted"
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition is not reported as a failed
            // answer.
            throw error
        } catch (error: LinkageError) {
            Log.e("WhatsAppCallScreen", "Android could not load the WebRTC audio engine", error)
            releasePeer()
            errorMessage.value = "This device could not load the WhatsApp calling audio engine."
            // The peer is released and the state goes back to ringing, so the user can try
            // answering again.
            callState.value = "ringing"
        } catch (error: Exception) {
            Log.e("WhatsAppCallScreen", "Unable to answer incoming WhatsApp call", error)
            releasePeer()
            errorMessage.value = error.message ?: "Could not answer the WhatsApp call."
            callState.value = "ringing"
        }
    }

    // Runs the call action now if the microphone may be used, otherwise after the permission request.
    fun withMicrophonePermission(action: suspend () -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            scope.launch {
                try {
                    action()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.e("WhatsAppCallScreen", "WhatsApp call action failed", error)
                    errorMessage.value = error.message ?: "WhatsApp call could not be started."
                    // A failed incoming action goes back to ringing, while an outgoing one ends as
                    // failed.
                    callState.value = if (incoming) "ringing" else "failed"
                }
            }
        } else {
            // This runs only from the permission callback, and only after a grant.
            pendingMicAction.value = {
                scope.launch {
                    try {
                        action()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        Log.e("WhatsAppCallScreen", "WhatsApp call action failed", error)
                        errorMessage.value = error.message ?: "WhatsApp call could not be started."
                        callState.value = if (incoming) "ringing" else "failed"
                    }
                }
            }
            requestMicrophonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
