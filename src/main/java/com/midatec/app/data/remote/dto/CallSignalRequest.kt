/*
 * Request body for a signal, with a type string and a JSON object payload.
 */
package com.midatec.app.data.remote.dto

import com.google.gson.JsonObject

data class CallSignalRequest(
    val type: String,
    val payload: JsonObject
)
