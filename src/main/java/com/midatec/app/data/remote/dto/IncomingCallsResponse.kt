/*
 * Wraps the list of incoming calls, each a TeamCallDto, under the key calls.
 */
package com.midatec.app.data.remote.dto

data class IncomingCallsResponse(val calls: List<TeamCallDto>)
