/*
 * Lays out the attach menu as a title over two rows of labelled icons. The first row has four
 * icons and the second has three. Each icon gets its own click object, built from one launcher
 * plus the shared showAttachMenu state. The five media entries all use the same picker, which
 * takes a String and returns a list of Uris. The Location and Voice entries use launchers that
 * return a Boolean instead.
 */
package com.midatec.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AttachMenuSurfaceContent(
    private val picker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The 10dp padding keeps the items clear of the rounded corners, and the 4dp spacing
        // separates the title from each row.
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Attach", style = MaterialTheme.typography.titleSmall)
            // SpaceEvenly splits the free width equally around the four icons. Top alignment keeps
            // the icons level even when their labels wrap to different heights.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                AttachmentIcon("Gallery", Icons.Default.Image, AttachGalleryClick(picker, showAttachMenu))
                // GIF uses the same Image icon as Gallery, so only its label and click handler
                // tell the two apart.
                AttachmentIcon("GIF", Icons.Default.Image, AttachGifClick(picker, showAttachMenu))
                AttachmentIcon("Video", Icons.Default.VideoFile, AttachVideoClick(picker, showAttachMenu))
                AttachmentIcon("Document", Icons.Default.Description, AttachDocumentClick(picker, showAttachMenu))
            }
            // This row has three icons, so SpaceEvenly spaces them wider apart and they do not
            // line up under the first row's columns.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                AttachmentIcon("Audio", Icons.Default.AudioFile, AttachAudioClick(picker, showAttachMenu))
                // Location and Voice get the permission launchers rather than the picker, so their
                // click handlers start from a Boolean result instead of a list of Uris.
                AttachmentIcon("Location", Icons.Default.LocationOn, AttachLocationClick(locationPermission, showAttachMenu))
                AttachmentIcon("Voice", Icons.Default.Mic, AttachVoiceClick(recordPermission, showAttachMenu))
            }
        }
    }
}
