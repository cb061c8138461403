/*
 * Holds the composer's building blocks for the conversation screen: copying picked content into
 * the cache, wrapping a file as a multipart part that reports upload progress, recording that
 * progress on the main thread, and sending what the composer holds. A picker result goes through
 * stageAttachment into the pending list; sendComposerMessage then turns each file into a filePart
 * for sendMedia and clears the composer. The attach menu's click classes close the menu before
 * launching a content picker or a permission request.
 */
package com.midatec.app.ui.chat

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.midatec.app.domain.model.Message
import java.io.File
import java.net.URLConnection
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** A picked or captured file staged in the composer until it is sent. */
internal data class PendingAttachment(val file: File, val mimeType: String)

/** Copies picked content into the cache so it can be staged and uploaded. */
internal fun stageAttachment(context: Context, uri: Uri): PendingAttachment? = runCatching {
    /**
     * The resolver's reported type is preferred; the guess from the file name is used only when
     * the provider reports none.
     */
    val type = context.contentResolver.getType(uri)
    /**
     * The last path segment is kept only if it contains a dot. Otherwise a timestamped name is
     * built from the MIME subtype: "image/png" gives "attachment-<millis>.png", "audio/ogg;
     * codecs=opus" gives ".ogg", and no type gives ".bin".
     */
    val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { '.' in it }
        ?: "attachment-${System.currentTimeMillis()}.${type?.substringAfter('/')?.substringBefore(';') ?: "bin"}"
    /**
     * Files are written under an attachments folder in the cache, created if missing; the name
     * alone decides the target file.
     */
    val file = File(File(context.cacheDir, "attachments").apply { mkdirs() }, name)
    val mime = type ?: mimeTypeOf(file)
    /**
     * A null input stream throws here and, like any failure while copying, makes the whole call
     * return null.
     */
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    PendingAttachment(file, mime)
}.getOrNull()

/**
 * Uses the JDK's name-based guess first, then a small table of extensions, ending at
 * application/octet-stream; "voice-1.m4a" maps to audio/mp4 whenever the JDK has no type for it.
 */
private fun mimeTypeOf(file: File): String = URLConnection.guessContentTypeFromName(file.name)
    ?: when (file.extension.lowercase()) {
        "m4a", "aac" -> "audio/mp4"
        "ogg", "opus" -> "audio/ogg"
        "mp4", "3gp" -> "video/mp4"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

/** The "media" multipart part of a file, reporting (sent, total) bytes while it is written. */
internal fun filePart(file: File, onProgress: (Long, Long) -> Unit, mimeType: String = mimeTypeOf(file)): MultipartBody.Part =
    MultipartBody.Part.createFormData("media", file.name, object : RequestBody() {
        // A MIME string that cannot be parsed gives a null content type.
        override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()
        // Reporting the file's exact length lets the multipart body compute its total size.
        override fun contentLength() = file.length()
        // Each call reads the file from the start and counts sent from zero again, so a body
        // written twice reports progress twice.
        override fun writeTo(sink: BufferedSink) {
            val total = file.length()
            var sent = 0L
            file.source().use { source ->
                while (true) {
                    // Reads up to 8192 bytes straight into the sink's buffer; -1 marks the end of
                    // the file.
                    val read = source.read(sink.buffer, 8_192)
                    if (read == -1L) break
                    sent += read
                    // Flushing after each chunk pushes it out before progress is reported, so the
                    // count follows bytes actually written; a 20000-byte file reports about 8192,
                    // 16384 and then 20000.
                    sink.flush()
                    // onProgress runs on the thread writing the request, so any UI state it
                    // touches has to be updated by posting, as updateUpload does.
                    onProgress(sent, total)
                }
            }
        }
    })

/** Records a file's progress on the main thread, keyed by its name. */
internal fun updateUpload(
    mainHandler: Handler,
    uploadProgress: MutableState<Map<String, UploadProgress>>,
    name: String,
    sent: Long,
    total: Long,
) {
    // The map is read and replaced on the main thread only, so parallel uploads cannot overwrite
    // each other's entries; each call replaces the entry for this name.
    mainHandler.post { uploadProgress.value = uploadProgress.value + (name to UploadProgress(sent, total)) }
}

/** Sends what the composer holds: the voice note, each staged file (with the text as caption), or the text. */
internal fun sendComposerMessage(
    viewModel: ChatViewModel,
    contactId: Long,
    accountId: State<Long?>,
    canSendMessages: MutableState<Boolean?>,
    voiceFile: MutableState<File?>,
    mainHandler: Handler,
    uploadProgress: MutableState<Map<String, UploadProgress>>,
    replyMessage: MutableState<Message?>,
    pendingAttachments: MutableState<List<PendingAttachment>>,
    text: MutableState<String>,
    context: Context,
) {
    // Only an explicit true passes: null, which the conversation screen holds while the plan check
    // runs or after it fails, blocks sending as well.
    if (canSendMessages.value != true) {
        Toast.makeText(context, "Your plan can't send messages right now.", Toast.LENGTH_SHORT).show()
        return
    }
    // The text is read once up front, because the composer state is cleared at the end.
    val body = text.value.trim()
    // A voice note goes first and alone, without caption or reply; a file that no longer exists on
    // disk is skipped.
    voiceFile.value?.takeIf(File::exists)?.let { file ->
        viewModel.sendMedia(contactId, filePart(file, UploadProgressListener(file, mainHandler, uploadProgress)))
        // Cleared right after the hand-off to sendMedia, so the next send does not include the
        // same note.
        voiceFile.value = null
    }
    // Every staged file becomes its own media message carrying the same caption: two files and the
    // text "hi" give two messages captioned "hi". The text is then not sent alone, and no reply
    // target is passed.
    if (pendingAttachments.value.isNotEmpty()) {
        pendingAttachments.value.forEach { attachment ->
            val part = filePart(attachment.file, UploadProgressListener(attachment.file, mainHandler, uploadProgress), attachment.mimeType)
            viewModel.sendMedia(contactId, part, body.ifEmpty { null })
        }
        pendingAttachments.value = emptyList()
    } else if (body.isNotEmpty()) {
        // Plain text is sent only when nothing is attached, and this is the only path that passes
        // the reply message's wamid.
        viewModel.sendText(contactId, body, replyMessage.value?.wamid)
    }
    // Text and reply are cleared on every path past the plan check, even when nothing was sent.
    text.value = ""
    replyMessage.value = null
}

/** One option of the attach menu: a round icon with its label. */
@Composable
internal fun AttachmentIcon(label: String, icon: ImageVector, onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.clip(MaterialTheme.shapes.small).clickable(onClick = onClick).padding(6.dp),
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}

/** Closes the attach menu and opens the content picker for one MIME filter. */
internal open class AttachPickerClick(
    private val picker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
    private val mimeType: String,
) : () -> Unit {
    /**
     * The menu is closed before the picker launches, so it is gone when the system picker appears.
     */
    override fun invoke() {
        showAttachMenu.value = false
        picker.launch(mimeType)
    }
}

/**
 * Each subclass fixes only the MIME filter given to the multi-content picker: images, GIFs,
 * videos, application types for documents, and audio.
 */
internal class AttachGalleryClick(picker: ManagedActivityResultLauncher<String, List<Uri>>, showAttachMenu: MutableState<Boolean>) :
    AttachPickerClick(picker, showAttachMenu, "image/*")

internal class AttachGifClick(picker: ManagedActivityResultLauncher<String, List<Uri>>, showAttachMenu: MutableState<Boolean>) :
    AttachPickerClick(picker, showAttachMenu, "image/gif")

internal class AttachVideoClick(picker: ManagedActivityResultLauncher<String, List<Uri>>, showAttachMenu: MutableState<Boolean>) :
    AttachPickerClick(picker, showAttachMenu, "video/*")

internal class AttachDocumentClick(picker: ManagedActivityResultLauncher<String, List<Uri>>, showAttachMenu: MutableState<Boolean>) :
    AttachPickerClick(picker, showAttachMenu, "application/*")

internal class AttachAudioClick(picker: ManagedActivityResultLauncher<String, List<Uri>>, showAttachMenu: MutableState<Boolean>) :
    AttachPickerClick(picker, showAttachMenu, "audio/*")

/** Closes the attach menu and asks for a permission; the launcher's callback does the rest. */
internal open class AttachPermissionClick(
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        // Only the request is made here; the outcome is handled by whichever launcher was passed
        // in.
        permission.launch(name)
    }
}

/**
 * Location asks for the fine permission; the conversation screen's callback then reads a last
 * known fix.
 */
internal class AttachLocationClick(permission: ManagedActivityResultLauncher<String, Boolean>, showAttachMenu: MutableState<Boolean>) :
    AttachPermissionClick(permission, showAttachMenu, Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Voice asks for the microphone; on grant the conversation screen's callback starts recording.
 */
internal class AttachVoiceClick(permission: ManagedActivityResultLauncher<String, Boolean>, showAttachMenu: MutableState<Boolean>) :
    AttachPermissionClick(permission, showAttachMenu, Manifest.permission.RECORD_AUDIO)
