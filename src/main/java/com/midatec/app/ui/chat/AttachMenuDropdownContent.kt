/*
 * Wraps the attach menu in a rounded, raised Material 3 surface so it can be shown inside a
 * dropdown menu's column. It passes its four constructor values unchanged to
 * AttachMenuSurfaceContent and draws that inside the surface. The picker and both permission
 * launchers are shared with that class, and so is the mutable menu-visibility flag.
 */
package com.midatec.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

class AttachMenuDropdownContent(
    private val picker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 6.dp,
            shadowElevation = 8.dp,
        ) {
            // A new content object is built on every recomposition, so it always uses the current
            // launchers and state.
            AttachMenuSurfaceContent(
                picker = picker,
                showAttachMenu = showAttachMenu,
                locationPermission = locationPermission,
                recordPermission = recordPermission,
            ).invoke()
        }
    }
}
