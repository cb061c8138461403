/*
 * Request body for creating a contact from a phone number and optional name.
 */
package com.midatec.app.data.remote.dto

data class CreateContactRequest(
    val phone: String,
    val name: String?
)
