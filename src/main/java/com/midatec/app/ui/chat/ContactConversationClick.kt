/*
 * Click callback that navigates to the conversation route for one contact, e.g. id 42 gives
 * "conversation/42".
 */
package com.midatec.app.ui.chat

import androidx.navigation.NavController
import com.midatec.app.domain.model.Contact

internal class ContactConversationClick(
    private val navController: NavController,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() {
        navController.navigate("conversation/${contact.id}")
    }
}
