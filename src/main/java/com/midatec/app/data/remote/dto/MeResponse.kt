/*
 * Response wrapper whose single user field holds a UserDto.
 */
package com.midatec.app.data.remote.dto

data class MeResponse(
    val user: UserDto
)
