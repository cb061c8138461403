/*
 * Runs one audio or video team call between two users over a WebRTC peer client, using a polled
 * REST API for signalling. For an outgoing call, it gets permissions, builds an offer and posts it
 * to start the call, and only then learns the call id. For an incoming call, it starts from a
 * known id, loads the offer by polling and answers it. Once a call id exists, a loop pulls the
 * call state, the remote answer and new ICE candidates every 1.5 seconds, while local candidates
 * are sent as they appear or queued until the id is known. Any move of the status to "ended" pops
 * the screen, and disposal then closes the peer, restores audio routing and frees the renderers.
 */
package com.midatec.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.google.gson.JsonObject
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.RetrofitInstance
import com.midatec.app.data.remote.dto.CallActionRequest
import com.midatec.app.data.remote.dto.CallSignalRequest
import com.midatec.app.data.remote.dto.StartCallRequest
import com.midatec.app.data.remote.dto.TeamCallDto
import com.midatec.app.service.WebRtcCallClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SurfaceViewRenderer

/**
 * Server states that mean the call is over; the poll loop ends the screen on any of them, and the
 * peer's state callback stops overwriting status once one is reached.
 */
private val EndedTeamCallStates = setOf("ended", "rejected", "missed", "cancelled", "failed")

/** Ends the call on the server, then releases the peer; the screen leaves once the status is "ended". */
internal fun endCall(
    scope: CoroutineScope,
    token: String,
    callId: MutableState<Long?>,
    errorMessage: MutableState<String?>,
    status: MutableState<String>,
    client: MutableState<WebRtcCallClient?>
) {
    scope.launch {
        try {
            // With no call id yet, the request is skipped, but the finally block still closes the
            // peer and marks the call ended.
            callId.value?.let { id ->
                val response = RetrofitInstance.teamCallsApi.endCall("Bearer $token", id)
                if (!response.isSuccessful) errorMessage.value = "The call could not be ended (${response.code()})."
            }
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "The call could not be ended."
        } finally {
            // The finally block runs on success, HTTP error or exception alike, so the local peer
            // is released and status becomes "ended", which navigates away even if the server call
            // failed.
            client.value?.close()
            client.value = null
            status.value = "ended"
        }
    }
}

@Composable
fun TeamCallScreen(
    contactId: Long,
    isIncomingCall: Boolean,
    callType: String,
    navController: NavController,
    tokenManager: TokenManager,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { RetrofitInstance.teamCallsApi }
    val token = remember { tokenManager.getToken().orEmpty() }
    val auth = "Bearer $token"
    val video = callType == "video"
    // Audio mode and speaker state are captured once so onDispose can restore what was there
    // before createClient switched to communication mode.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val previousAudioMode = remember { audioManager.mode }
    val previousSpeaker = remember { audioManager.isSpeakerphoneOn }
    // The peer's candidate and state callbacks are posted through this handler so state writes and
    // sendCandidate run on the main thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // For an incoming call the route's id is the call's; for an outgoing one it is the team mate's.
    val callId = remember { mutableStateOf(if (isIncomingCall) contactId else null) }
    val call = remember { mutableStateOf<TeamCallDto?>(null) }
    val status = remember { mutableStateOf(if (isIncomingCall) "ringing" else "starting") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val client = remember { mutableStateOf<WebRtcCallClient?>(null) }
    val isMuted = remember { mutableStateOf(false) }
    // Speaker and camera start on for video calls and off for audio calls.
    val isSpeakerEnabled = remember { mutableStateOf(video) }
    val isVideoEnabled = remember { mutableStateOf(video) }
    // Guards setRemoteAnswer so the answer, which every poll returns again, is applied to the peer
    // only once.
    val remoteAnswerApplied = remember { mutableStateOf(false) }
    // Holds local candidates gathered before an outgoing call has an id; startOutgoing flushes it
    // after the server assigns one.
    val pendingCandidates = remember { mutableListOf<IceCandidate>() }
    // One EGL context is shared by both renderers and the peer client; for audio calls all three
    // are null.
    val eglBase = remember { if (video) EglBase.create() else null }
    val localRenderer = remember { if (video) SurfaceViewRenderer(context).apply { init(eglBase?.eglBaseContext, null); setMirror(true) } else null }
    val remoteRenderer = remember { if (video) SurfaceViewRenderer(context).apply { init(eglBase?.eglBaseContext, null) } else null }

    fun sendCandidate(candidate: IceCandidate) {
        // Without a call id the candidate is queued; for example, candidates found while startCall
        // is in flight wait in pendingCandidates.
        val id = callId.value ?: return run { pendingCandidates += candidate }
        val payload = JsonObject().apply {
            addProperty("candidate", candidate.sdp)
            addProperty("sdpMid", candidate.sdpMid)
            addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
        }
        // runCatching discards any send error, and the candidate is not sent again.
        scope.launch { runCatching { api.sendSignal(auth, id, CallSignalRequest("ice-candidate", payload)) } }
    }

    fun createClient(): WebRtcCallClient {
        // Call audio routing is set before the peer exists; the speaker follows the current
        // toggle.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = isSpeakerEnabled.value
        // Storing the client in state lets mute, video toggles, remote answers and ICE candidates
        // reach it, and lets fail or disposal close it.
        return WebRtcCallClient(
            context, video, eglBase?.eglBaseContext, localRenderer, remoteRenderer,
            { candidate -> mainHandler.post { sendCandidate(candidate) } },
            { state -> mainHandler.post { if (status.value !in EndedTeamCallStates) status.value = state } },
        ).also { client.value = it }
    }

    // Shared failure path for starting and answering: it records a message, drops the peer and
    // moves to "failed", which shows a Back button instead of the call controls.
    fun fail(error: Throwable) {
        errorMessage.value = error.message ?: "The call could not be set up."
        client.value?.close()
        client.value = null
        status.value = "failed"
    }

    // The offer must be created first because startCall carries it, and the call id only exists
    // after the response.
    suspend fun startOutgoing() = runCatching {
        val offer = createClient().createOffer()
        val response = api.startCall(auth, StartCallRequest(contactId, callType, offer))
        // A missing body, as on an error response, becomes an exception whose message is built
        // from the code and error body, and onFailure hands it to fail.
        val started = response.body()?.call ?: error(displayError(response.code(), response.errorBody()?.string()))
        call.value = started
        callId.value = started.id
        status.value = "calling"
        // The list is copied and cleared before sending, so sendCandidate, now finding callId set,
        // sends each queued candidate once instead of queuing it again.
        pendingCandidates.toList().also { pendingCandidates.clear() }.forEach(::sendCandidate)
    }.onFailure(::fail)

    // Relies on call.value being filled by the poll loop, which is why Answer stays disabled until
    // the first poll returns.
    suspend fun answer() = runCatching {
        val current = call.value ?: error("The call could not be loaded.")
        val answerSdp = createClient().createAnswer(current.offerSdp ?: error("The call has no offer."))
        val response = api.answerCall(auth, current.id, CallActionRequest(answerSdp))
        call.value = response.body()?.call ?: error(displayError(response.code(), response.errorBody()?.string()))
        // Only ringing moves to connecting, so a state already posted by the peer's callback is
        // not overwritten.
        if (status.value == "ringing") status.value = "connecting"
    }.onFailure(::fail)

    // Proceeds only if every requested permission was granted; otherwise the status stays as it is
    // and only the error text appears.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) scope.launch { if (isIncomingCall) answer() else startOutgoing() }
        else errorMessage.value = "Microphone${if (video) " and camera" else ""} permission is required for calls."
    }
    fun withPermissions() {
        // Camera is requested only for video calls; takeIf yields null otherwise, and
        // listOfNotNull drops it.
        val needed = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { video })
        if (needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            scope.launch { if (isIncomingCall) answer() else startOutgoing() }
        } else permissions.launch(needed.toTypedArray())
    }

    // Outgoing calls start on first composition, while incoming ones wait for Answer; a
    // non-positive contact id never starts a call.
    LaunchedEffect(Unit) { if (!isIncomingCall && contactId > 0) withPermissions() }

    // Polls the call: its state, the answer (outgoing) and the other side's ICE candidates.
    LaunchedEffect(callId.value) {
        // Keyed on callId, so for outgoing calls polling begins only after startOutgoing sets the
        // id, and for incoming calls it begins at once.
        val id = callId.value ?: return@LaunchedEffect
        // Cursor over the signals already seen; each poll asks only for later ones.
        var afterSignalId = 0L
        while (status.value != "ended") {
            // A failed request or an empty body is skipped and retried on the next tick.
            runCatching { api.getCall(auth, id, afterSignalId) }.onSuccess { response ->
                val details = response.body() ?: return@onSuccess
                call.value = details.call
                if (details.call.state in EndedTeamCallStates) {
                    status.value = "ended"
                    // Returning from the effect stops polling; the ended status then pops the
                    // screen.
                    return@LaunchedEffect
                }
                val answerSdp = details.call.answerSdp
                // Only the caller applies an answer, and it is skipped until a peer exists.
                if (!isIncomingCall && answerSdp != null && !remoteAnswerApplied.value) {
                    client.value?.let {
                        it.setRemoteAnswer(answerSdp)
                        remoteAnswerApplied.value = true
                    }
                }
                details.signals.forEach { signal ->
                    afterSignalId = maxOf(afterSignalId, signal.id)
                    if (signal.type == "ice-candidate") {
                        // Missing fields default to mid "0", line index 0 and an empty candidate;
                        // candidates arriving before a client exists are dropped, though the
                        // cursor still moves past them.
                        client.value?.addRemoteIceCandidate(
                            IceCandidate(
                                signal.payload.get("sdpMid")?.asString ?: "0",
                                signal.payload.get("sdpMLineIndex")?.asInt ?: 0,
                                signal.payload.get("candidate")?.asString.orEmpty(),
                            )
                        )
                    }
                }
            }
            // Status is rechecked only after this wait, so an ended status stops the loop within
            // about 1.5 seconds.
            delay(1_500)
        }
    }

    LaunchedEffect(status.value) {
        // Every route to the end, local or remote, leaves the screen here.
        if (status.value == "ended") navController.popBackStack()
    }

    DisposableEffect(Unit) {
        // Runs whenever the screen leaves composition; after endCall or fail it finds client
        // already null.
        onDispose {
            client.value?.close()
            client.value = null
            audioManager.mode = previousAudioMode
            audioManager.isSpeakerphoneOn = previousSpeaker
            localRenderer?.release()
            remoteRenderer?.release()
            eglBase?.release()
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF10231F))) {
        if (video) {
            // The renderers are made once in remember, so the factory hands the same view to
            // Compose each time.
            remoteRenderer?.let { view -> AndroidView(factory = { view }, modifier = Modifier.fillMaxSize()) }
            localRenderer?.let { view ->
                AndroidView(factory = { view }, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(110.dp, 160.dp))
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val current = call.value
            // Shows the other party: the caller on incoming calls and the callee on outgoing ones,
            // with fallback text before the call is loaded.
            Text(
                text = current?.let { if (isIncomingCall) it.callerName else it.calleeName } ?: if (isIncomingCall) "Team call" else "Calling…",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // For example, "calling" is shown as "Calling".
            Text(status.value.replaceFirstChar { it.uppercase() }, color = Color.White.copy(alpha = .75f))
            errorMessage.value?.let { Text(it, color = Color(0xFFFFB4AB)) }
            when {
                // Failed takes priority over every other branch.
                status.value == "failed" -> Button(onClick = { navController.popBackStack() }) { Text("Back") }
                isIncomingCall && status.value == "ringing" -> Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Button(onClick = {
                        scope.launch {
                            // For incoming calls contactId is the call id; the status becomes
                            // ended whether or not the reject request succeeds.
                            runCatching { api.rejectCall(auth, contactId) }
                            status.value = "ended"
                        }
                    }) { Text("Reject") }
                    // Disabled until the first poll has loaded the call, since answer needs its
                    // offer.
                    Button(onClick = ::withPermissions, enabled = current != null) { Text("Answer") }
                }
                else -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The peer's audio is set to the inverse of the new mute flag.
                    IconButton(onClick = {
                        isMuted.value = !isMuted.value
                        client.value?.setAudioEnabled(!isMuted.value)
                    }, content = muteMicIcon(isMuted))
                    IconButton(onClick = toggleSpeakerAction(audioManager, isSpeakerEnabled)) {
                        Icon(
                            Icons.Default.VolumeUp,
                            contentDescription = if (isSpeakerEnabled.value) "Speaker off" else "Speaker on",
                            tint = if (isSpeakerEnabled.value) Color.White else Color.White.copy(alpha = .5f),
                        )
                    }
                    if (video) IconButton(onClick = toggleVideoAction(isVideoEnabled, client), content = videoIcon(isVideoEnabled))
                    IconButton(
                        onClick = endCallAction(scope, token, callId, errorMessage, status, client),
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFDC2626)),
                    ) {
                        Icon(Icons.Default.CallEnd, contentDescription = "End call", tint = Color.White)
                    }
                }
            }
            Box(Modifier.height(8.dp))
        }
    }
}
