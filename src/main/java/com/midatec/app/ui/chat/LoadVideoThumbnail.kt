/*
 * Fetches the first sync frame of a remote video as a bitmap, sending a bearer Authorization
 * header when a token is given.
 */
package com.midatec.app.ui.chat

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/**
 * Any exception from setup or frame decoding gives null instead of propagating.
 */
internal suspend fun loadVideoThumbnail(url: String, authToken: String?): Bitmap? = runCatching {
    MediaMetadataRetriever().use { retriever ->
        retriever.setDataSource(url, authToken?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap())
        retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }
}.getOrNull()
