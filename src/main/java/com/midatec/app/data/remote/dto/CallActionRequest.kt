/*
 * Request body that carries an answer SDP under the key answer_sdp.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CallActionRequest(
    @SerializedName("answer_sdp") val answerSdp: String
)
