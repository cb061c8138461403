/*
 * Describes an app version by name, numeric version code and download URL, plus an availability
 * flag.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AppVersionDto(
    val version: String,
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("download_url") val downloadUrl: String,
    val available: Boolean = true
)
