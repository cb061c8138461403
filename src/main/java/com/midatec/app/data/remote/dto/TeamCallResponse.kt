/*
 * Wrapper matching a JSON object whose single call key holds a TeamCallDto.
 */
package com.midatec.app.data.remote.dto

data class TeamCallResponse(
    val call: TeamCallDto
)
