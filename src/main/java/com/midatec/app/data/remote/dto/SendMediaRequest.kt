/*
 * Account and contact ids, named directly in snake_case rather than through SerializedName.
 */
package com.midatec.app.data.remote.dto

data class SendMediaRequest(
    val whatsapp_account_id: Long,
    val contact_id: Long
)
