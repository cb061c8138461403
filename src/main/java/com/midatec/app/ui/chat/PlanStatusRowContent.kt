/*
 * Renders the plan-status row as a composable function object that reads four MutableState values
 * inside invoke, so Compose redraws the row whenever any of them changes. One ordered condition
 * picks the title, the detail line and the trailing control: canSendMessages equal to false first,
 * then a non-null subscriptionCheckError, otherwise a waiting state with a spinner. The buttons
 * use click-handler objects built from the injected context, renewalUrl and subscriptionRefresh
 * state.
 */
package com.midatec.app.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shows the subscription state together with a renew, retry or progress indicator. */
internal class PlanStatusRowContent(
    private val subscriptionRefresh: MutableState<Int>,
    private val canSendMessages: MutableState<Boolean?>,
    private val subscriptionCheckError: MutableState<String?>,
    private val context: Context,
    private val renewalUrl: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width the trailing control leaves, so long
            // error text wraps instead of pushing the buttons out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = when {
                        // Compares with false, so both null and true fall through; if
                        // canSendMessages is false and an error such as "timeout" is also set, the
                        // expired text and the Renew buttons win and the error is hidden.
                        canSendMessages.value == false -> "Your plan has expired"
                        subscriptionCheckError.value != null -> "Could not check your plan"
                        else -> "Checking your plan…"
                    },
                    color = if (canSendMessages.value == false) {
                        // Fixed ARGB color, used only for the expired title; the other states
                        // follow the theme.
                        Color(0xFFB42318)
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = when {
                        canSendMessages.value == false -> "Renew to send WhatsApp messages."
                        // value is read again from the state holder, which the compiler cannot
                        // smart-cast, so orEmpty covers the nullable type.
                        subscriptionCheckError.value != null ->
                            subscriptionCheckError.value.orEmpty()
                        else -> "Message sending will be available in a moment."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            when {
                canSendMessages.value == false -> Column(
                    horizontalAlignment = Alignment.End,
                ) {
                    Button(onClick = OpenBillingPage(context, renewalUrl)) {
                        Text("Renew")
                    }
                    // remember keyed on the state object keeps one handler across recompositions
                    // as long as the same state is passed in, while the billing handler above is
                    // rebuilt on each recomposition.
                    TextButton(onClick = remember(subscriptionRefresh) { IncrementSubscriptionRefresh(subscriptionRefresh) }) {
                        Text("Re-check")
                    }
                }
                subscriptionCheckError.value != null -> TextButton(
                    onClick = remember(subscriptionRefresh) { IncrementSubscriptionRefreshOnDismiss(subscriptionRefresh) },
                ) {
                    Text("Retry")
                }
                else -> CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
