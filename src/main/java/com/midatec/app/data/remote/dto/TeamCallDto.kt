/*
 * Call record deserialized by Gson, mapping snake_case keys to camelCase properties. SDP and
 * timestamp fields are nullable strings, so a call can lack an answer or end time; state and
 * callType stay plain strings.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class TeamCallDto(
    val id: Long,
    @SerializedName("caller_id") val callerId: Long,
    @SerializedName("callee_id") val calleeId: Long,
    @SerializedName("caller_name") val callerName: String,
    @SerializedName("callee_name") val calleeName: String,
    @SerializedName("call_type") val callType: String,
    val state: String,
    @SerializedName("offer_sdp") val offerSdp: String?,
    @SerializedName("answer_sdp") val answerSdp: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("answered_at") val answeredAt: String?,
    @SerializedName("ended_at") val endedAt: String?
)
