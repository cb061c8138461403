/*
 * Flips one message in or out of an active multi-selection; with an empty selection it does
 * nothing, so it cannot start one.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ToggleSelectionAction(
    private val item: ConversationItem,
    private val selectedMessageIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.value.isNotEmpty()) {
            val id = (item as ConversationItem.Single).message.id
            // Removing the last id empties the set, after which further toggles do nothing.
            selectedMessageIds.value = if (selectedMessageIds.value.contains(id)) {
                selectedMessageIds.value - id
            } else {
                selectedMessageIds.value + id
            }
        }
    }
}
