/*
 * Location-send body whose account and contact ids use snake_case JSON keys.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Coordinates are required; name and address default to null.
 */
data class SendLocationRequest(
    @SerializedName("whatsapp_account_id") val whatsappAccountId: Long,
    @SerializedName("contact_id") val contactId: Long,
    val latitude: Double,
    val longitude: Double,
    val name: String? = null,
    val address: String? = null
)
