/*
 * Request body carrying the device's FCM token; the property name itself is the JSON key.
 */
package com.midatec.app.data.remote.dto

data class FcmTokenRequest(val fcm_token: String)
