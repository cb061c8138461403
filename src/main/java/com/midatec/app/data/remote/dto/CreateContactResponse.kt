/*
 * Wraps the contact the server returns after creation, under the key contact.
 */
package com.midatec.app.data.remote.dto

data class CreateContactResponse(
    val contact: ContactDto
)
