/*
 * Wraps a list of call records under a calls JSON key.
 */
package com.midatec.app.data.remote.dto

data class WhatsAppActiveCallsResponse(val calls: List<WhatsAppCallDto>)
