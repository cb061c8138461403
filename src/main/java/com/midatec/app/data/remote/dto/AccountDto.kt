/*
 * Holds one account parsed from JSON, mapping snake_case keys such as waba_id onto Kotlin
 * properties.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AccountDto(
    val id: String,
    val name: String? = null,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("waba_id") val wabaId: String?
)
