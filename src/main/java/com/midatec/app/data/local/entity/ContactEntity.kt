/*
 * Maps one contacts row keyed by a supplied id, carrying a copy of the latest message's body, type
 * and time, the last used for ordering.
 */
package com.midatec.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val id: Long,
    val tenantId: Long,
    val phone: String,
    val name: String?,
    val displayName: String?,
    val avatarUrl: String?,
    val lastMessageBody: String?,
    val lastMessageType: String?,
    val lastMessageAt: String?,
    val isBlocked: Boolean = false,
    val optedOut: Boolean = false
)
