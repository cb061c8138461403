/*
 * Holds one call object nested under the call field of a response body.
 */
package com.midatec.app.data.remote.dto

data class WhatsAppCallResponse(
    val call: WhatsAppCallDto,
)
