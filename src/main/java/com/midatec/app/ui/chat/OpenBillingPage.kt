/*
 * Launches a view intent for whatever URL the shared state holds at call time, so later changes to
 * that state are picked up.
 */
package com.midatec.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

/** Opens the renewal page; shows a toast if no app can handle it. */
internal class OpenBillingPage(
    private val context: Context,
    private val renewalUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            // Only ActivityNotFoundException is caught, and Uri.parse does not reject malformed
            // text.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(renewalUrl.value)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Could not open the billing page.", Toast.LENGTH_SHORT).show()
        }
    }
}
