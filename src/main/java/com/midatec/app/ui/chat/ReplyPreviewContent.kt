/*
 * Draws a reply preview bar with a label and quoted text on the left and a close button on the
 * right. The text comes from reply, while the button writes null into replyMessage through
 * ReplyClearLambda. The caller that owns replyMessage decides when the bar goes away.
 */
package com.midatec.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.midatec.app.domain.model.Message

internal class ReplyPreviewContent(
  private val replyMessage: MutableState<Message?>,
  private val reply: Message,
) {
  @Composable
  fun Content() {
    Row(
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          text = "Replying to ${if (reply.direction.equals("outbound", true)) "your message" else "message"}",
          color = MaterialTheme.colorScheme.primary,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelSmall
        )
        Text(
          text = (reply.body ?: "").ifBlank { "Media message" },
          color = MaterialTheme.colorScheme.onPrimaryContainer,
          maxLines = 2,
          style = MaterialTheme.typography.bodySmall
        )
      }
      IconButton(
          onClick = remember(replyMessage) { ReplyClearLambda(replyMessage) },
          modifier = Modifier.size(36.dp).background(color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha =
            0.12f), shape = RoundedCornerShape(18.dp)),
          enabled = true,
          content = {
            Icon(imageVector = Icons.Default.Close, contentDescription = null)
          }
        )
    }
  }
}
