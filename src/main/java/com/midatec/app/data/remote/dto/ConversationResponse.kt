/*
 * Holds a thread's message list; the contact is optional and defaults to null.
 */
package com.midatec.app.data.remote.dto

data class ConversationResponse(
    val contact: ContactDto? = null,
    val messages: List<MessageDto>
)
