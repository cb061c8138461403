/*
 * Pairs the token from an authentication response with its user.
 */
package com.midatec.app.data.remote.dto

data class AuthResponse(
    val token: String,
    val user: UserDto
)
