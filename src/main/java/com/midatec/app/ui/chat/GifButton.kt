/*
 * Shows a compact bold "GIF" text button that starts the supplied launcher with the GIF MIME type.
 * The launcher returns a list of URIs.
 */
package com.midatec.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class GifButton(
    private val picker: ManagedActivityResultLauncher<String, List<Uri>>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = OpenGifPicker(picker),
            modifier = Modifier.size(34.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(
                "GIF",
                color = TextMutedColor(),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
