/*
 * Progress callback for a single file's upload. It forwards each sent and total byte count, with
 * the file's name, the handler and the shared progress map, to updateUpload.
 */
package com.midatec.app.ui.chat

import android.os.Handler
import androidx.compose.runtime.MutableState
import java.io.File

internal class UploadProgressListener(
    private val file: File,
    private val mainHandler: Handler,
    private val uploadProgress: MutableState<Map<String, UploadProgress>>,
) : Function2<Long, Long, Unit> {
    override fun invoke(
        sent: Long,
        total: Long,
    ) {
        updateUpload(
            mainHandler,
            uploadProgress,
            file.name,
            sent,
            total,
        )
    }
}
