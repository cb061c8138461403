/*
 * Describes one WhatsApp call: its direction, state, remote party, account, and the SDP offer and
 * answer strings.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Direction and state are free-form strings, and connectedAt is an unparsed timestamp that may be
 * absent.
 */
data class WhatsAppCallDto(
    val id: Long,
    val direction: String,
    val state: String,
    @SerializedName("remote_phone") val remotePhone: String?,
    @SerializedName("contact_id") val contactId: Long?,
    @SerializedName("contact_name") val contactName: String?,
    @SerializedName("whatsapp_account_id") val whatsappAccountId: Long,
    @SerializedName("offer_sdp") val offerSdp: String?,
    @SerializedName("answer_sdp") val answerSdp: String?,
    @SerializedName("connected_at") val connectedAt: String? = null,
)
