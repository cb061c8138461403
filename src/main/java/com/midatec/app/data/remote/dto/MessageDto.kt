/*
 * Chat message record, with snake_case JSON keys mapped to camelCase properties through Gson's
 * SerializedName.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id, contactId, direction, messageType and status are non-null; body, the media fields and
 * createdAt are nullable with no default, while wamid, contextWamid and readAt default to null.
 */
data class MessageDto(
    val id: Long,
    @SerializedName("contact_id") val contactId: Long,
    val direction: String,
    @SerializedName("message_type") val messageType: String,
    val status: String,
    val body: String?,
    val wamid: String? = null,
    @SerializedName("context_wamid") val contextWamid: String? = null,
    @SerializedName("media_url") val mediaUrl: String?,
    @SerializedName("media_mime_type") val mediaMimeType: String?,
    @SerializedName("media_caption") val mediaCaption: String?,
    @SerializedName("read_at") val readAt: String? = null,
    @SerializedName("created_at") val createdAt: String?
)
