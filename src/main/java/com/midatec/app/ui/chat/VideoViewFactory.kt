/*
 * Acts as a factory that takes the view's Context and builds a VideoView for the media URL string.
 */
package com.midatec.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView

internal class VideoViewFactory(
    private val media: String,
    private val authToken: String?
) : (Context) -> VideoView {
    override fun invoke(viewContext: Context): VideoView {
        return VideoView(viewContext).apply {
            // The bearer Authorization header is sent only when a token exists; otherwise the
            // headers map is empty.
            setVideoURI(
                Uri.parse(media),
                authToken?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
            )
            // Attaches the standard playback controls, built from the same context.
            setMediaController(MediaController(viewContext))
        }
    }
}
