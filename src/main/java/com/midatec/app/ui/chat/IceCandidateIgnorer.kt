/*
 * Holds an ICE candidate callback that discards every candidate it receives.
 */
package com.midatec.app.ui.chat

import org.webrtc.IceCandidate

internal val IceCandidateIgnorer: (IceCandidate) -> Unit = {}
