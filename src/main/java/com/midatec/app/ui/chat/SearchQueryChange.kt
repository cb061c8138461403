/*
 * Text-change callback that writes each new search string into the shared searchQuery state.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
