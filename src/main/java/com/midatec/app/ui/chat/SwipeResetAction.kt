/*
 * Animates the swipe offset back to zero in the given scope and, unlike the release action, never
 * checks a reply threshold.
 */
package com.midatec.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeResetAction(
    private val swipeScope: CoroutineScope,
    private val swipeOffset: Animatable<Float, AnimationVector1D>
) : () -> Unit {
    override fun invoke() {
        // The launch is needed because animateTo suspends until the animation ends or is
        // interrupted.
        swipeScope.launch {
            swipeOffset.animateTo(
                targetValue = 0f
            )
        }
    }
}
