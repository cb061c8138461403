/*
 * Bundles one team call with a list of its signal entries.
 */
package com.midatec.app.data.remote.dto

data class CallDetailsResponse(
    val call: TeamCallDto,
    val signals: List<TeamCallSignalDto>
)
