/*
 * Login body: password is required, while email and phone default to null.
 */
package com.midatec.app.data.remote.dto

data class LoginRequest(
    val email: String? = null,
    val phone: String? = null,
    val password: String
)
