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

// Outgoing WhatsApp call flow: prepares the peer, sends the offer, starts the call on the
// server and updates the UI state, releasing the peer when the call cannot be started.
private suspend fun startOutgoingCall(
    api: WhatsAppApi,
    accountId: Long,
    contactId: Long,
    bearerToken: String?,
    errorState: MutableState<String?>,
    stateState: MutableState<String>,
    audioManager: AudioManager,
    context: Context,
    speakerState: MutableState<Boolean>,
    toneHandler: Handler,
    incoming: Boolean,
    cameraState: MutableState<Boolean>,
    mutedState: MutableState<Boolean>,
    previousSpeaker: Boolean,
    previousAudioMode: Int,
    peerState: MutableState<WebRtcCallClient?>,
    callState: MutableState<WhatsAppCallDto?>,
) {
    // This throws before the try, when no peer exists yet, so nothing needs releasing.
    val authorization = authorization(bearerToken) ?: error("Sign in again to make a WhatsApp call.")
    setErrorMessage(errorState, null); setCallState(stateState, "preparing call")
    try {
        val peer = startPeer(
            audioManager,
            context,
            speakerState,
            toneHandler,
            incoming,
            cameraState,
            errorState,
            mutedState,
            previousSpeaker,
            previousAudioMode,
            peerState,
            stateState,
        )
        // The peer is stored before the offer is made, so the catch blocks below can release it if
        // the offer or the server request fails.
        setPeer(peerState, peer)
        val offerSdp = peer.createWhatsAppOffer()
        val response = api.startWhatsAppCall(authorization, WhatsAppStartCallRequest(accountId, contactId, offerSdp))
        if (!response.isSuccessful) error(displayError(response.code(), response.errorBody()?.string()))
        setCall(callState, response.body()?.call ?: error("Meta did not return a call session."))
        setCallState(stateState, "calling")
    } catch (error: CancellationException) {
        throw error
    } catch (error: LinkageError) {
        Log.e("WhatsAppCallScreen", "Android could not load the WebRTC audio engine", error)
        releasePeer(audioManager, previousSpeaker, previousAudioMode, peerState)
        setErrorMessage(errorState, "This device could not load the WhatsApp calling audio engine.")
        setCallState(stateState, "failed")
    } catch (error: Exception) {
        Log.e("WhatsAppCallScreen", "Unable to start outgoing WhatsApp call", error)
        releasePeer(audioManager, previousSpeaker, previousAudioMode, peerState); throw error
    }
}
