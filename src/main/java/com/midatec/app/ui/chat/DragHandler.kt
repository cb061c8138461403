/*
 * Moves a swipe offset by each drag delta, launching a snap in the given scope so the offset
 * follows the pointer without animation.
 */
package com.midatec.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DragHandler(
    private val swipeScope: CoroutineScope,
    private val swipeOffset: Animatable<Float, AnimationVector1D>,
    private val maxSwipe: Float
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        swipeScope.launch {
            // Clamped to 0..maxSwipe, so with maxSwipe 100, offset 90 and delta 25 it snaps to
            // 100, and a drag back past the start stops at 0.
            swipeOffset.snapTo((swipeOffset.value + dragAmount).coerceIn(0f, maxSwipe))
        }
    }
}
