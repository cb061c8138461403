/*
 * Renders the chat top-bar header from shared Compose state: an avatar, a title line and a status
 * line. Each part reads state values, so a change to the contact, token or selection recomposes
 * it. Tapping anywhere in the row sets showContactInfo to true through ShowContactInfoOnClick.
 */
package com.midatec.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.midatec.app.domain.model.Contact

class ContactHeader(
    private val showContactInfo: MutableState<Boolean>,
    private val contact: State<Contact?>,
    private val authToken: MutableState<String>,
    private val selectedMessageIds: MutableState<Set<Long>>
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered with the showContactInfo state object as its key, so
        // recompositions reuse one ShowContactInfoOnClick until a different state object is passed
        // in.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clickable(onClick = remember(showContactInfo) { ShowContactInfoOnClick(showContactInfo) })
        ) {
            // The contact is read once into a local, so the avatar, title and status all use the
            // same value. It may be null, and every use below falls back.
            val liveContact = contact.value
            // The avatar label falls back from displayName to phone, and is null when both are
            // null or there is no contact.
            ContactAvatar(liveContact?.avatarUrl, authToken.value, liveContact?.displayName ?: liveContact?.phone)
            Column(
                modifier = Modifier.padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val selectedIds = selectedMessageIds.value
                // While any message is selected the title shows the count, so three ids give "3
                // selected". Otherwise it falls back from displayName to phone, then to
                // "Conversation".
                Text(
                    text = if (selectedIds.isNotEmpty()) "${selectedIds.size} selected" else liveContact?.displayName ?: liveContact?.phone ?: "Conversation",
                    fontWeight = FontWeight.SemiBold,
                    color = androidx.compose.ui.graphics.Color.White
                )
                // A null contact or a missing lastSeenAt passes null to contactStatus.
                Text(
                    text = contactStatus(liveContact?.lastSeenAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f)
                )
            }
        }
    }
}
