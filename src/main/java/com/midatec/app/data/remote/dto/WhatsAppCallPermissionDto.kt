/*
 * Holds a call permission result as a single status string.
 */
package com.midatec.app.data.remote.dto

data class WhatsAppCallPermissionDto(val status: String)
