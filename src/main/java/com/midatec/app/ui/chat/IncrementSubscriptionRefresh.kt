/*
 * Raises a shared counter by one so that anything reading the state sees a new value.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

/** Bumps the subscription refresh counter. */
internal class IncrementSubscriptionRefresh(
    private val subscriptionRefresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        subscriptionRefresh.value++
    }
}
