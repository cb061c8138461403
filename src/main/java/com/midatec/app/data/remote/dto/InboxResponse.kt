/*
 * Inbox listing that holds contact summaries under the key inbox.
 */
package com.midatec.app.data.remote.dto

data class InboxResponse(
    val inbox: List<ContactDto>
)
