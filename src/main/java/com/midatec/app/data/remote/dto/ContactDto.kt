/*
 * Describes a contact as Gson maps it from server JSON. It carries an id and phone, several
 * optional name and about fields, block and opt-out flags, an unread count, and a nested summary
 * of the latest message.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ContactDto(
    val id: Long,
    val phone: String,
    val name: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("avatar_url")   val avatarUrl: String?,
    val about: String?,
    @SerializedName("profile_about") val profileAbout: String?,
    @SerializedName("wa_profile_name") val waProfileName: String?,
    val customFields: Map<String, Any>?,
    @SerializedName("is_blocked") val isBlocked: Boolean,
    val optedOut: Boolean = false,
    @SerializedName("last_message") val lastMessage: LastMessageDto?,
    @SerializedName("last_seen_at") val lastSeenAt: String?,
    @SerializedName("unread_count") val unreadCount: Int = 0
) {
    /**
     * Summary of the newest message in this contact's thread; every field is nullable, so a
     * partial message still parses.
     */
    data class LastMessageDto(
        val id: Long?,
        val body: String?,
        @SerializedName("message_type") val messageType: String?,
        @SerializedName("created_at") val createdAt: String?
    )
}
