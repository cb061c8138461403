/*
 * Holds a tenant's identity and subscription data as read by Gson, with snake_case JSON keys
 * mapped to camelCase properties.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * All subscription fields are nullable, and the end dates stay as raw strings rather than parsed
 * dates.
 */
data class TenantDto(
    val id: Long,
    val name: String,
    val slug: String,
    @SerializedName("subscription_status") val subscriptionStatus: String? = null,
    @SerializedName("subscription_ends_at") val subscriptionEndsAt: String? = null,
    @SerializedName("trial_ends_at") val trialEndsAt: String? = null,
    @SerializedName("can_send_messages") val canSendMessages: Boolean? = null,
    @SerializedName("renewal_url") val renewalUrl: String? = null,
)
