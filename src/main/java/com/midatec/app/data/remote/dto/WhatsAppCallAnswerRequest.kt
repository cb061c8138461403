/*
 * Carries an answer SDP string, serialized under the answer_sdp JSON key.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class WhatsAppCallAnswerRequest(@SerializedName("answer_sdp") val answerSdp: String)
