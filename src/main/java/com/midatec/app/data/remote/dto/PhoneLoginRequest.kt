/*
 * Phone login body, where phone and password are both required, unlike LoginRequest.
 */
package com.midatec.app.data.remote.dto

data class PhoneLoginRequest(
    val phone: String,
    val password: String
)
