/*
 * Request payload naming an account and a contact, with an optional body string.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class WhatsAppCallPermissionRequest(
    @SerializedName("whatsapp_account_id") val whatsappAccountId: Long,
    @SerializedName("contact_id") val contactId: Long,
    val body: String? = null,
)
