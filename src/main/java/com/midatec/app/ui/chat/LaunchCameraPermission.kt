/*
 * Click handler that requests the camera permission through the launcher, which returns a Boolean
 * result.
 */
package com.midatec.app.ui.chat

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchCameraPermission(
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}
