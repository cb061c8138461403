/*
 * Draws the chat composer's row of attach controls: a camera button that appears only while the
 * message text is blank, and an attach button that opens or closes the attach menu. Both buttons
 * read the same account state and stay disabled until an account id is present. Clicks go to small
 * function objects that hold the state or launcher they act on.
 */
package com.midatec.app.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AttachButtons(
    private val showAttachMenu: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val accountId: State<Long?>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.Top,
        ) {
            // The camera shortcut is only offered while the text field is empty.
            if (text.value.isBlank()) {
                IconButton(
                    onClick = LaunchCameraPermission(cameraPermission),
                    enabled = accountId.value != null,
                    modifier = Modifier.size(34.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = "Take photo",
                        tint = TextMutedColor(),
                    )
                }
            }
            IconButton(
                onClick = remember(showAttachMenu) { ToggleAttachMenu(showAttachMenu) },
                enabled = accountId.value != null,
                modifier = Modifier.size(34.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.AttachFile,
                    contentDescription = "Attach file or GIF",
                    tint = TextMutedColor(),
                )
            }
        }
    }
}
