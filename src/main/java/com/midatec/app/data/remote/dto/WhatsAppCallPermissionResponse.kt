/*
 * Holds one call permission object nested under the permission field of a response body.
 */
package com.midatec.app.data.remote.dto

data class WhatsAppCallPermissionResponse(
    val permission: WhatsAppCallPermissionDto,
)
