/*
 * Wraps the incoming-call answer step in a suspend function that hands every argument, unchanged,
 * to answerIncomingCall and returns whatever it returns.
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
 * Arguments are passed by name, so the callee's parameter order can differ from this one. The
 * MutableState holders are the caller's own objects, so any writes the callee makes to call,
 * callState, errorMessage, peer or the flags are seen by the caller.
 */
internal suspend fun answerIncomingCallAfterSetup(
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
) = answerIncomingCall(
    api = api,
    token = token,
    call = call,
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
    peer = peer
)
