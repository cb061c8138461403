/*
 * Click handler that starts the picker launcher with "image/gif" as its MIME type input.
 */
package com.midatec.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenGifPicker(
    private val picker: ManagedActivityResultLauncher<String, List<Uri>>,
) : Function0<Unit> {
    override fun invoke() {
        picker.launch("image/gif")
    }
}
