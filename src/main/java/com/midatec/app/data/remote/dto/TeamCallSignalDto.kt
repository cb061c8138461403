/*
 * Call signal whose payload stays a raw Gson JsonObject, read according to its type string.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class TeamCallSignalDto(
    val id: Long,
    val type: String,
    val payload: JsonObject,
    @SerializedName("sender_id") val senderId: Long,
    @SerializedName("created_at") val createdAt: String?
)
