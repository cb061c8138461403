/*
 * Wraps the outgoing-call start step in a suspend function that forwards every argument by name to
 * startOutgoingCall and returns its result.
 */
package com.midatec.app.ui.chat

import android.content.Context
import android.media.AudioManager
import android.os.Handler

import androidx.compose.runtime.MutableState

import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.data.remote.dto.WhatsAppCallDto
import com.midatec.app.service.WebRtcCallClient

/**
 * Besides the shared call state, this takes the account and contact ids. Call comes last here, but
 * the arguments are named, so that order has no effect on the callee. The MutableState holders are
 * the caller's own objects, so any updates the callee makes are visible to the caller.
 */
internal suspend fun startOutgoingCallAfterSetup(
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
) = startOutgoingCall(
    api = api,
    accountId = accountId,
    contactId = contactId,
    token = token,
    errorMessage = errorMessage,
    callState = callState,
    audioManager = audioManager,
    context = context,
    isSpeakerEnabled = isSpeakerEnabled,
    mainHandler = mainHandler,
    incoming = incoming,
    peerConnected = peerConnected,
    hasPreAccepted = hasPreAccepted,
    previousSpeaker = previousSpeaker,
    previousAudioMode = previousAudioMode,
    peer = peer,
    call = call
)
