/*
 * Call-start request body; Gson writes each property under its snake_case SerializedName key.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class StartCallRequest(
    @SerializedName("recipient_id") val recipientId: Long,
    @SerializedName("call_type") val callType: String,
    @SerializedName("offer_sdp") val offerSdp: String
)
