/*
 * Reads progress.fraction anew on every call instead of caching it.
 */
package com.midatec.app.ui.chat

internal class UploadFractionLambda(
  private val progress: UploadProgress,
) : Function0<Float> {
  override fun invoke(): Float {
    return progress.fraction
  }
}
