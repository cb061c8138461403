/*
 * Runs the WhatsApp voice call screen for incoming and outgoing calls. It loads the incoming call
 * or checks calling permission, then lets the user start, answer, reject, mute, route to the
 * speaker, minimize or end the call. Call data, peer and state live in Compose MutableState
 * holders created in the composable, and the same holders are handed to top-level suspend helpers
 * so their writes recompose the screen. Server-side changes arrive by polling every 1.2 s, which
 * applies the answer SDP for outgoing calls and stops on any ended state. leaveCall always
 * releases the peer and pops the back stack in a finally block, even when its server request
 * fails.
 */
package com.midatec.app.ui.chat

import android.Manifest
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.midatec.app.MainActivity
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.RetrofitInstance
import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.data.remote.dto.WhatsAppCallAnswerRequest
import com.midatec.app.data.remote.dto.WhatsAppCallDto
import com.midatec.app.service.WebRtcCallClient
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val WhatsAppCallGreen = Color(0xFF16A34A)
private val WhatsAppCallBackground = Color(0xFF10231F)
/**
 * Terminal states: once callState or the polled server state is one of these, polling stops, the
 * in-call controls disappear and the Back button is shown instead.
 */
private val EndedCallStates = setOf("ended", "rejected", "failed", "missed", "terminated", "timeout")
/**
 * incomingCallId is used only when incoming is true and the id is positive; otherwise the screen
 * takes the outgoing permission path.
 */
@Composable
fun WhatsAppCallScreen(
    contactId: Long,
    accountId: Long,
    incomingCallId: Long,
    incoming: Boolean,
    navController: NavController,
    tokenManager: TokenManager,
    isPictureInPicture: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { RetrofitInstance.whatsappApi }
    val token = remember { tokenManager.getToken() }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Read once on first composition, before any call code touches audio, so these keep the
    // device's pre-call mode and speaker setting for releasePeer.
    val previousAudioMode = remember { audioManager.mode }
    val previousSpeaker = remember { audioManager.isSpeakerphoneOn }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Each holder is both delegated to a local var, which composition reads, and passed to
    // top-level helpers, whose writes then recompose this screen.
    val callHolder = remember { mutableStateOf<WhatsAppCallDto?>(null) }
    var call by callHolder
    val peerHolder = remember { mutableStateOf<WebRtcCallClient?>(null) }
    var peer by peerHolder
    // Incoming calls start at loading until the call is fetched; outgoing calls start at checking
    // permission, which shows the progress spinner.
    val callStateHolder = remember { mutableStateOf(if (incoming) "loading" else "checking permission") }
    var callState by callStateHolder
    // Stays null until the permission check completes, and null hides both outgoing buttons.
    var permissionStatus by remember { mutableStateOf<String?>(null) }
    val errorMessageHolder = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageHolder
    var isMuted by remember { mutableStateOf(false) }
    val isSpeakerEnabledHolder = remember { mutableStateOf(true) }
    var isSpeakerEnabled by isSpeakerEnabledHolder
    // Guards setRemoteAnswer so the polled answer SDP is applied to the peer once, even though
    // every later poll still returns it.
    var remoteDescriptionSet by remember { mutableStateOf(false) }
    // Set by the answer step once the server accepts the local SDP; incoming calls are reported as
    // connected only after this is true.
    val hasPreAcceptedHolder = remember { mutableStateOf(false) }
    var hasPreAccepted by hasPreAcceptedHolder
    val connectedRequestSentHolder = remember { mutableStateOf(false) }
    var connectedRequestSent by connectedRequestSentHolder
    val peerConnectedHolder = remember { mutableStateOf(false) }
    var peerConnected by peerConnectedHolder
    var elapsedCallSeconds by remember { mutableStateOf(0L) }
    // Holds the call action while the system permission dialog is open.
    var pendingMicAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    val requestMicrophonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val pending = pendingMicAction
        // Cleared before invoking, so a later permission result cannot replay the same action.
        pendingMicAction = null
        if (granted) {
            pending?.invoke()
        } else {
            // On denial the pending action is dropped, so the user has to press the button again.
            errorMessage = "Microphone permission is required for WhatsApp calls."
        }
    }

    // These local wrappers bind this screen's holders to the top-level helpers, so callbacks and
    // effects can call them with no arguments.
    fun releasePeer() = releasePeer(audioManager, previousSpeaker, previousAudioMode, peerHolder)

    suspend fun markConnected() = markConnected(
        incoming, api, callHolder, connectedRequestSentHolder, hasPreAcceptedHolder, token, callStateHolder, errorMessageHolder
    )

    fun leaveCall() = leaveCall(
        scope, incoming, navController, callStateHolder, api, token, callHolder, errorMessageHolder,
        audioManager, previousSpeaker, previousAudioMode, peerHolder
    )

    suspend fun requestCallPermission() =
        requestCallPermission(api, accountId, contactId, token, callStateHolder, errorMessageHolder)

    suspend fun startOutgoingCall() = startOutgoingCallAfterSetup(
        api, accountId, contactId, token, errorMessageHolder, callStateHolder, audioManager, context,
        isSpeakerEnabledHolder, mainHandler, incoming, peerConnectedHolder, hasPreAcceptedHolder,
        previousSpeaker, previousAudioMode, peerHolder, callHolder
    )

    suspend fun rejectIncomingCall() =
        rejectIncomingCall(navController, api, token, callHolder, callStateHolder, errorMessageHolder)

    suspend fun acceptIncomingCall() = answerIncomingCallAfterSetup(
        api, token, callHolder, errorMessageHolder, callStateHolder, audioManager, context,
        isSpeakerEnabledHolder, mainHandler, incoming, peerConnectedHolder, hasPreAcceptedHolder,
        previousSpeaker, previousAudioMode, peerHolder
    )

    // Runs the call action now if the microphone may be used, otherwise after the permission request.
    fun withMicrophonePermission(action: suspend () -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            scope.launch { runWhatsAppCallAction(action, incoming, errorMessageHolder, callStateHolder) }
        } else {
            // Wrapped in its own launch because the launcher callback that runs it is not a
            // coroutine.
            pendingMicAction = { scope.launch { runWhatsAppCallAction(action, incoming, errorMessageHolder, callStateHolder) } }
            requestMicrophonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Tell MainActivity whether a call is currently in progress.
    LaunchedEffect(call?.id, callState) {
        (context.findActivity() as? MainActivity)?.setWhatsAppCallInProgress(
            call != null && callState !in EndedCallStates && callState !in setOf("loading", "ringing", "rejecting")
        )
    }

    // Keyed on token, id and direction, so it runs once per screen unless those change; it sets
    // the starting state that the buttons below depend on.
    LaunchedEffect(token, incomingCallId, incoming) {
        val authHeader = authorization(token)
        // A missing token fails the screen at once, without any request.
        if (authHeader == null) {
            errorMessage = "Sign in again to use WhatsApp calling."
            callState = "failed"
            return@LaunchedEffect
        }
        // An incoming flag with an id of zero or less falls through to the permission check.
        if (incoming && incomingCallId > 0) {
            try {
                val response = api.getWhatsAppCall(authHeader, incomingCallId)
                // Non-success responses become exceptions, so the single catch below shows the
                // message and marks the call failed.
                if (!response.isSuccessful) throw IllegalStateException(displayError(response.code(), response.errorBody()?.string()))
                call = response.body()?.call ?: throw IllegalStateException("The incoming call is no longer available.")
                // Uses the server's state, which may already be ended; ringing is only the
                // fallback when the server gives none.
                callState = call?.state ?: "ringing"
            } catch (e: Exception) {
                errorMessage = e.message ?: "Could not load the incoming WhatsApp call."
                callState = "failed"
            }
        } else {
            try {
                val response = api.getCallPermission(authHeader, accountId, contactId)
                if (!response.isSuccessful) throw IllegalStateException(displayError(response.code(), response.errorBody()?.string()))
                // Lowercased so GRANTED and granted match; a missing status becomes unknown, which
                // still shows the Continue button.
                permissionStatus = response.body()?.permission?.status?.lowercase(Locale.ROOT) ?: "unknown"
                callState = if (permissionStatus == "granted") "ready" else "permission required"
            } catch (e: Exception) {
                errorMessage = e.message ?: "Could not check WhatsApp calling permission."
                callState = "failed"
            }
        }
    }

    // Poll the call until it ends and apply the remote state changes.
    LaunchedEffect(call?.id, token) {
        // Keyed on call?.id, so polling starts once a call is loaded or created and restarts if a
        // different call replaces it; without a token it never polls.
        val authHeader = authorization(token) ?: return@LaunchedEffect
        // Both call and callState are re-read on every pass, so a local end such as rejected or
        // ended also stops the loop.
        while (call != null && callState !in EndedCallStates) {
            try {
                val response = api.getWhatsAppCall(authHeader, call!!.id)
                if (!response.isSuccessful) {
                    // A 404 is ignored and polling continues; other failures show a message but do
                    // not stop the loop.
                    if (response.code() != 404) errorMessage = displayError(response.code(), response.errorBody()?.string())
                } else {
                    response.body()?.call?.let { updated ->
                        call = updated
                        // A server-side end is copied into callState, the peer is released and the
                        // effect returns, so no further polls run.
                        if (updated.state in EndedCallStates) {
                            callState = updated.state
                            releasePeer()
                            return@LaunchedEffect
                        }
                        // The server's accepted state is shown locally as connected.
                        if (updated.state == "accepted") callState = "connected"
                        // Only outgoing calls get their answer SDP through polling; it is applied
                        // once a peer exists, and until then the check simply repeats on the next
                        // poll.
                        if (updated.direction == "outgoing" && !updated.answerSdp.isNullOrBlank() && !remoteDescriptionSet && peer != null) {
                            peer?.setRemoteAnswer(updated.answerSdp)
                            remoteDescriptionSet = true
                            callState = "connecting"
                        }
                    }
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "Call status could not be refreshed."
            }
            // Failed requests wait the same 1.2 s before the next try.
            delay(1_200)
        }
    }

    // Report the connection once the peer is connected and, for incoming
    // calls, the call has been pre-accepted.
    LaunchedEffect(call?.id, peerConnected, hasPreAccepted, incoming) {
        // Outgoing calls report as soon as the peer connects; incoming ones also wait for
        // hasPreAccepted, so whichever flag turns true last triggers the report.
        if (peerConnected && (!incoming || hasPreAccepted)) {
            markConnected()
        }
    }

    // Runs only while connected and only when connectedAt parses as an ISO-8601 instant; a missing
    // or unparseable value leaves elapsedCallSeconds unchanged.
    LaunchedEffect(call?.connectedAt, callState) {
        val startedAt = call?.connectedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: return@LaunchedEffect
        while (callState == "connected") {
            // Measured from the server's connectedAt rather than counted locally: connectedAt
            // 75,000 ms ago gives 75 s, shown as 01:15; a device clock behind the server is
            // clamped to 0.
            elapsedCallSeconds = ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(0)
            delay(1_000)
        }
    }

    // Back minimizes a call in progress; otherwise it leaves the call.
    BackHandler {
        // Ringing is excluded, so Back on an unanswered incoming call goes to leaveCall, which
        // rejects it.
        if (call != null && callState !in EndedCallStates && callState != "ringing") {
            if (!minimizeCall(context)) {
                errorMessage = "Picture-in-picture is unavailable on this device. Use End call to finish the call."
            }
        } else {
            leaveCall()
        }
    }

    // Clears the in-progress flag and releases the peer whenever this screen leaves composition,
    // not only when the user ends the call.
    DisposableEffect(Unit) { CallScreenDisposer(context, audioManager, previousSpeaker, previousAudioMode, peerHolder) }
    Box(modifier = Modifier.fillMaxSize().background(WhatsAppCallBackground), contentAlignment = Alignment.Center) {
        // Shown only full-screen while a call is active and not ringing, the same rule the Back
        // handler uses for minimizing.
        if (!isPictureInPicture && call != null && callState !in EndedCallStates && callState != "ringing") {
            // Minimize button in the top-end corner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                IconButton(
                    onClick = {
                        if (!minimizeCall(context)) errorMessage = "Could not minimize the call on this device."
                    },
                    modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Call,
                        contentDescription = "Minimize call",
                        tint = Color.White
                    )
                }
            }
        }

        if (isPictureInPicture) {
            // Android PiP renders a compact frame. Keep only essential call controls.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = call?.contactName ?: call?.remotePhone ?: "WhatsApp contact",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    // Connected shows mm:ss; any other state shows its raw text with underscores
                    // as spaces, so pre_accepted becomes pre accepted.
                    Text(
                        text = if (callState == "connected") "%02d:%02d".format(elapsedCallSeconds / 60, elapsedCallSeconds % 60) else callState.replace('_', ' '),
                        color = Color.White.copy(alpha = .75f),
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // isMuted is flipped first, so !isMuted is the new enabled flag sent to the peer;
                // with no peer only the icon changes.
                IconButton(onClick = { isMuted = !isMuted; peer?.setAudioEnabled(!isMuted) }) {
                    Icon(
                        imageVector = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                        contentDescription = if (isMuted) "Unmute" else "Mute",
                        tint = Color.White
                    )
                }
                // Speaker routing is set on AudioManager directly, not through the peer.
                IconButton(onClick = {
                    isSpeakerEnabled = !isSpeakerEnabled
                    audioManager.isSpeakerphoneOn = isSpeakerEnabled
                }) {
                    Icon(
                        imageVector = Icons.Default.VolumeUp,
                        contentDescription = "Speaker",
                        tint = if (isSpeakerEnabled) Color.White else Color.White.copy(alpha = .5f)
                    )
                }
                IconButton(onClick = {
                    leaveCall()
                }) {
                    Icon(
                        imageVector = Icons.Default.Call,
                        contentDescription = "End call",
                        tint = Color.White
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(modifier = Modifier.size(112.dp).clip(CircleShape).background(WhatsAppCallGreen.copy(alpha = .2f)), contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Default.Call,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = WhatsAppCallGreen
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = call?.contactName ?: call?.remotePhone ?: "WhatsApp contact",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                // Capitalized for the large layout, so pre_accepted renders as Pre accepted.
                Text(
                    text = callState.replace('_', ' ').replaceFirstChar { it.uppercase() },
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color.White.copy(alpha = .75f)
                )
                if (callState == "connected") {
                    // Minutes are not wrapped into hours: 3725 s shows as 62:05.
                    Text(
                        text = "%02d:%02d".format(elapsedCallSeconds / 60, elapsedCallSeconds % 60),
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.White.copy(alpha = .7f)
                    )
                }
                errorMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(top = 16.dp),
                        color = Color(0xFFFFB4AB)
                    )
                }

                if (callState == "checking permission") CircularProgressIndicator(color = WhatsAppCallGreen, modifier = Modifier.padding(top = 24.dp))
                // Offer to request calling permission while it is not granted.
                if (!incoming && call == null && permissionStatus != "granted" && permissionStatus != null) {
                    Button(
                        onClick = { scope.launch { requestCallPermission() } },
                        modifier = Modifier.padding(top = 24.dp)
                    ) {
                        Text("Continue")
                    }
                }
                // Starting is routed through the microphone check, so startOutgoingCall runs only
                // once RECORD_AUDIO is granted.
                if (!incoming && call == null && permissionStatus == "granted") {
                    Button(
                        onClick = {
                            withMicrophonePermission {
                                startOutgoingCall()
                            }
                        },
                        modifier = Modifier.padding(top = 24.dp)
                    ) {
                        Text("Start WhatsApp call")
                    }
                }
                // The incoming row stays visible while answering or rejecting, so its buttons show
                // as disabled instead of vanishing.
                if (incoming && callState in setOf("ringing", "answering", "rejecting")) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                        modifier = Modifier.padding(top = 32.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Setting rejecting before the request starts disables both buttons at
                        // once, since neither is enabled in that state.
                        IconButton(
                            onClick = {
                                callState = "rejecting"
                                scope.launch { rejectIncomingCall() }
                            },
                            modifier = Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFDC2626)),
                            enabled = callState == "ringing" || callState == "answering"
                        ) {
                            Icon(
                                imageVector = Icons.Default.Call,
                                contentDescription = "Reject call",
                                tint = Color.White
                            )
                        }
                        // Enabled only while ringing, so once answering starts a second tap is
                        // ignored.
                        IconButton(
                            onClick = {
                                withMicrophonePermission {
                                    acceptIncomingCall()
                                }
                            },
                            modifier = Modifier.size(64.dp).clip(CircleShape).background(WhatsAppCallGreen),
                            enabled = callState == "ringing"
                        ) {
                            Icon(
                                imageVector = Icons.Default.Call,
                                contentDescription = "Accept call",
                                tint = Color.Black
                            )
                        }
                    }

                } else if (call != null && callState !in EndedCallStates) {
                    // In-call controls cover every loaded, non-ended state that is not an incoming
                    // ringing, answering or rejecting call, such as pre_accepted, connecting and
                    // connected.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(36.dp),
                        modifier = Modifier.padding(top = 36.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        IconButton(
                            onClick = { isMuted = !isMuted; peer?.setAudioEnabled(!isMuted) },
                            modifier = Modifier.size(56.dp).clip(CircleShape).background(Color.White.copy(alpha = .16f))
                        ) {
                            Icon(
                                imageVector = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                                contentDescription = if (isMuted) "Unmute" else "Mute",
                                tint = Color.White
                            )
                        }
                        IconButton(
                            onClick = {
                                isSpeakerEnabled = !isSpeakerEnabled
                                audioManager.isSpeakerphoneOn = isSpeakerEnabled
                            },
                            modifier = Modifier.size(56.dp).clip(CircleShape).background(Color.White.copy(alpha = .16f))
                        ) {
                            Icon(
                                imageVector = Icons.Default.VolumeUp,
                                contentDescription = "Speaker",
                                tint = Color.White
                            )
                        }
                        IconButton(
                            onClick = {
                                leaveCall()
                            },
                            modifier = Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFDC2626))
                        ) {
                            Icon(
                                imageVector = Icons.Default.Call,
                                contentDescription = "End call",
                                tint = Color.White
                            )
                        }
                    }
                } else if (callState in EndedCallStates || callState == "permission request sent") {
                    // Back only pops the screen without a server request, since the call has ended
                    // or none exists.
                    Button(onClick = { navController.popBackStack() }, modifier = Modifier.padding(top = 24.dp)) { Text("Back") }
                }
            }
        }
    }
}

// Pre-accepts the incoming call by sending the local SDP answer for its offer.
internal suspend fun answerIncomingCall(
    api: WhatsAppApi,
    token: String?,
    call: MutableState<WhatsAppCallDto?>,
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
) {
    // All three preconditions throw before any state changes, so a missing token, call or offer
    // leaves the screen as it was and the exception goes to the caller.
    val authorization = authorization(token) ?: throw IllegalStateException("Sign in again to answer the call.")
    val currentCall = call.value ?: throw IllegalStateException("The incoming call could not be loaded.")
    val offer = currentCall.offerSdp ?: throw IllegalStateException("The incoming call has no valid audio offer.")
    // Clears the last error and switches to answering, which disables Accept.
    errorMessage.value = null
    callState.value = "answering"
    try {
        val session = startPeer(
            audioManager, context, isSpeakerEnabled, mainHandler, incoming, peerConnected,
            errorMessage, hasPreAccepted, previousSpeaker, previousAudioMode, peer, callState
        )
        // Stored before the answer is created, so the catch blocks below can release this session
        // if any later step fails.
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
        // Keeps the server's updated call when one is returned, otherwise the call already loaded.
        call.value = response.body()?.call ?: currentCall
        // Lets the connection-report effect fire once the peer also reports connected.
        hasPreAccepted.value = true
        callState.value = "pre_accepted"
    } catch (error: CancellationException) {
        // Cancellation is rethrown first, so the general Exception catch below does not treat a
        // cancelled coroutine as a failed answer.
        throw error
    } catch (error: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch; here it covers
        // the native WebRTC library failing to load.
        Log.e("WhatsAppCallScreen", "Android could not load the WebRTC audio engine", error)
        releasePeer(audioManager, previousSpeaker, previousAudioMode, peer)
        errorMessage.value = "This device could not load the WhatsApp calling audio engine."
        // Failure returns the call to ringing, which re-enables Accept so the user can retry.
        callState.value = "ringing"
    } catch (error: Exception) {
        Log.e("WhatsAppCallScreen", "Unable to answer incoming WhatsApp call", error)
        releasePeer(audioManager, previousSpeaker, previousAudioMode, peer)
        errorMessage.value = error.message ?: "Could not answer the WhatsApp call."
        callState.value = "ringing"
    }
}

/**
 * Rejects the loaded call on the server and sets rejected only after a successful response; with
 * no loaded call it returns with no request or state change, and a missing token or failed
 * response throws IllegalStateException through error().
 */
internal suspend fun rejectIncoming(
    api: WhatsAppApi,
    token: String?,
    call: MutableState<WhatsAppCallDto?>,
    callState: MutableState<String>
) {
    val authToken = authorization(token) ?: error("Sign in again to reject this call.")
    val currentCall = currentCall(call) ?: return
    val response = api.rejectWhatsAppCall(authToken, currentCall.id)
    if (!response.isSuccessful) {
        error(displayError(response.code(), response.errorBody()?.string()))
    }

    setCallState(callState, "rejected")
}

/**
 * Same flow as rejectIncoming, but calls the terminate endpoint and sets ended on success.
 */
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

/**
 * Ends the call on the server when needed, then leaves the screen.
 */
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
            // A ringing incoming call is rejected rather than terminated; the state is read when
            // the coroutine runs, not when the button was pressed.
            val shouldReject = incoming && currentCallState(callState) == "ringing"
            if (shouldReject) {
                rejectIncoming(api, token, call, callState)
            } else {
                val currentCall = currentCall(call)
                // Checks the call's own server state rather than callState, so a call the server
                // already ended is not terminated again.
                val shouldTerminate = currentCall != null && currentCall.state !in EndedCallStates
                if (shouldTerminate) {
                    terminateCall(api, token, call, callState)
                }
            }
        } catch (e: Exception) {
            // The error is recorded but does not stop the exit below.
            setErrorMessage(errorMessage, e.message ?: "Could not finish the WhatsApp call.")
        } finally {
            // The finally block runs on success, failure and cancellation, so the peer is released
            // and the screen popped in every case.
            releasePeer(audioManager, previousSpeaker, previousAudioMode, peer)
            navController.popBackStack()
        }
    }
}

/**
 * Returns true only when the activity actually entered picture-in-picture.
 */
private fun minimizeCall(context: Context): Boolean {
    // PictureInPictureParams requires API 26, so older devices report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return false
    }

    // A context with no Activity in its wrapper chain cannot enter picture-in-picture.
    val activity = context.findActivity() ?: return false
    // Any exception thrown while entering picture-in-picture becomes false instead of crashing the
    // click or Back handler.
    return runCatching {
        // Requests a portrait 9:16 window.
        activity.enterPictureInPictureMode(
            PictureInPictureParams
                .Builder()
                .setAspectRatio(Rational(9, 16))
                .build()
        )
    }.getOrDefault(false)
}

/**
 * Follows baseContext links through ContextWrapper layers until it reaches an Activity, and
 * returns null once the chain ends at a context that is not a wrapper.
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
