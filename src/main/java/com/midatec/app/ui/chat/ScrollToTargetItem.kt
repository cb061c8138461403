/*
 * Coroutine body that animates the shared list to the index fixed at construction, suspending
 * until the scroll finishes.
 */
package com.midatec.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToTargetItem(
    private val listState: LazyListState,
    private val targetIndex: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(targetIndex)
    }
}
