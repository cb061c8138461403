/*
 * Request body to forward the listed message ids to one target contact through the given WhatsApp
 * account, sent with snake_case keys.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ForwardMessagesRequest(
    @SerializedName("whatsapp_account_id") val whatsappAccountId: Long,
    @SerializedName("target_contact_id")   val targetContactId: Long,
    @SerializedName("message_ids")         val messageIds: List<Long>
)
