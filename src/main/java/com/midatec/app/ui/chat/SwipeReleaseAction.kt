/*
 * On swipe release, fires the reply callback if the offset reached the threshold, then animates
 * the offset back to zero.
 */
package com.midatec.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeReleaseAction(
    private val swipeOffset: Animatable<Float, AnimationVector1D>,
    private val replyThreshold: Float,
    private val swipeScope: CoroutineScope,
    private val onSwipeReply: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // This is read before launching, so the decision uses the offset at release: with
        // threshold 80, an offset of 85 replies and 79 does not.
        val shouldReply = swipeOffset.value >= replyThreshold
        swipeScope.launch {
            if (shouldReply) {
                // The reply runs first, before the spring-back animation suspends.
                onSwipeReply()
            }
            swipeOffset.animateTo(0f)
        }
    }
}
