package com.midatec.app.ui.chat

/** Upload progress: amount sent out of the total. */
internal data class UploadProgress(val sent: Long, val total: Long) {
    /**
     * A total of zero or less gives 0; e.g. 50 sent of 200 gives 0.25.
     */
    val fraction: Float
        get() = if (total > 0L) (sent.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f) else 0f
}
