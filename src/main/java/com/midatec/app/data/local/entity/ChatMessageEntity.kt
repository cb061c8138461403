/*
 * Maps one chat_messages row whose primary key is supplied by the caller, not generated by Room.
 * Timestamps are strings, so the DAO's ordering queries compare them as text.
 */
package com.midatec.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * isDeleted defaults to false and is stored as 0 or 1, matching the isDeleted = 0 filter in the
 * tenant query.
 */
@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val id: Long,
    val tenantId: Long,
    val contactId: Long,
    val whatsappAccountId: Long,
    val assignedUserId: Long?,
    val campaignId: Long?,
    val wamid: String?,
    val contextWamid: String?,
    val direction: String,
    val messageType: String,
    val status: String,
    val body: String?,
    val mediaUrl: String?,
    val mediaMimeType: String?,
    val mediaCaption: String?,
    val templateName: String?,
    val sentAt: String?,
    val deliveredAt: String?,
    val readAt: String?,
    val failedAt: String?,
    val errorCode: String?,
    val errorMessage: String?,
    val isDeleted: Boolean = false,
    val createdAt: String,
    val updatedAt: String,
    val editedAt: String? = null
)
