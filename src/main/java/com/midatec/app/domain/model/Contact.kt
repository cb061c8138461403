/*
 * Domain view of a contact with its latest message preview and block and opt-out flags;
 * unreadCount and lastSeenAt have defaults, so callers may omit them.
 */
package com.midatec.app.domain.model

data class Contact(
    val id: Long,
    val phone: String,
    val name: String?,
    val displayName: String?,
    val avatarUrl: String?,
    val lastMessage: String?,
    val lastMessageType: String?,
    val lastMessageAt: String?,
    val isBlocked: Boolean,
    val optedOut: Boolean,
    val unreadCount: Int = 0,
    val lastSeenAt: String? = null,
)
