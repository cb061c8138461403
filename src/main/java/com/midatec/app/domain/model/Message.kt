/*
 * Domain form of one message linked to its contact by contactId, with nullable text and media
 * fields.
 */
package com.midatec.app.domain.model

/**
 * wamid, contextWamid and readAt default to null, so callers may omit them; direction, messageType
 * and status are plain strings.
 */
data class Message(
    val id: Long,
    val contactId: Long,
    val direction: String,
    val messageType: String,
    val status: String,
    val body: String?,
    val wamid: String? = null,
    val contextWamid: String? = null,
    val mediaUrl: String?,
    val mediaMimeType: String?,
    val mediaCaption: String?,
    val createdAt: String?,
    val readAt: String? = null,
)
