/*
 * Holds a user record, with an optional nested tenant object.
 */
package com.midatec.app.data.remote.dto

data class UserDto(
    val id: Long,
    val name: String,
    val email: String,
    val phone: String?,
    val role: String,
    val tenant: TenantDto?
)
