/*
 * Text-send request body serialized by Gson; contextWamid stays null unless a caller passes one.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class SendTextRequest(
    val whatsapp_account_id: Long,
    val contact_id: Long,
    val body: String,
    @SerializedName("context_wamid") val contextWamid: String? = null
)
