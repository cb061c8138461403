/*
 * Send result whose message is kept as a raw JsonElement, so any JSON shape parses there.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SendResponse(
    val success: Boolean,
    val message: JsonElement? = null,
    val status: String? = null,
    @SerializedName("chat_message_id") val chatMessageId: Long? = null
)
