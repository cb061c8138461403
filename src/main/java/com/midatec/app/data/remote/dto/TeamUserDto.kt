/*
 * Team member entry read by Gson, with a nullable avatar link and an online flag.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class TeamUserDto(
    val id: Long,
    val name: String,
    @SerializedName("avatar_url") val avatarUrl: String?,
    @SerializedName("is_online") val isOnline: Boolean
)
