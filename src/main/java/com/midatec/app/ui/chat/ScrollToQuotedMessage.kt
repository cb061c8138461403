/*
 * Jumps to a quoted message: it finds its position among the displayed items, launches an animated
 * scroll there, highlights it, and launches a timer that clears the highlight. Both coroutines
 * share one scope and run concurrently.
 */
package com.midatec.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.midatec.app.domain.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToQuotedMessage(
    private val displayItems: List<ConversationItem>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedMessageId: MutableState<Long?>,
) : (Message) -> Unit {
    override fun invoke(quoted: Message) {
        // Only Single items carry a message to match; quoting id 7 found at index 4 scrolls to
        // index 4 and highlights id 7.
        val targetIndex = displayItems.indexOfFirst {
            it is ConversationItem.Single && it.message.id == quoted.id
        }
        // A quoted message that is not displayed gives -1, so nothing scrolls or highlights.
        if (targetIndex >= 0) {
            scope.launch(
                block = ScrollToTargetItem(
                    listState = listState,
                    targetIndex = targetIndex,
                ),
            )
            highlightedMessageId.value = quoted.id
            scope.launch(
                block = ClearHighlightAfterDelay(
                    quoted = quoted,
                    highlightedMessageId = highlightedMessageId,
                ),
            )
        }
    }
}
