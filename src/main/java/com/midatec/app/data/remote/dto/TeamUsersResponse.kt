/*
 * Wrapper matching a JSON object whose users key holds the member list.
 */
package com.midatec.app.data.remote.dto

data class TeamUsersResponse(
    val users: List<TeamUserDto>
)
