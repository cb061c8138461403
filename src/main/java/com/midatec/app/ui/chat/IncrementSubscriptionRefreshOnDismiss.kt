/*
 * Does the same one-step increment as IncrementSubscriptionRefresh, on the same kind of counter
 * state.
 */
package com.midatec.app.ui.chat

import androidx.compose.runtime.MutableState

/** Bumps the subscription refresh counter. */
internal class IncrementSubscriptionRefreshOnDismiss(
    private val subscriptionRefresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        subscriptionRefresh.value++
    }
}
