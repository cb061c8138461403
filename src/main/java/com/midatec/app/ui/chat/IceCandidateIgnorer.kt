package com.midatec.app.ui.chat

import org.webrtc.IceCandidate

/**
 * Discards every candidate passed to it, so invoking it has no effect.
 */
private val IceCandidateIgnorer: (IceCandidate) -> Unit = {}
