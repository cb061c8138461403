/*
 * Carries the account, contact and SDP offer needed to start a call, serialized by Gson under
 * snake_case keys.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class WhatsAppStartCallRequest(
    @SerializedName("whatsapp_account_id")
    val whatsappAccountId: Long,
    @SerializedName("contact_id")
    val contactId: Long,
    @SerializedName("offer_sdp")
    val offerSdp: String,
)
