/*
 * Supplies the chat top bar's overflow menu: an icon button opens a dropdown whose four items
 * reload the inbox, open the team-calls route, raise the settings flag or log out. Both flags are
 * MutableState owned by the caller. Every item clears menuExpanded before acting, so the menu
 * closes even when the action navigates away.
 */
package com.midatec.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

@Composable
internal fun RowScope.ChatTopBarActions(
    menuExpanded: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    viewModel: ChatViewModel,
    navController: NavController,
) {
    // Opening only flips the shared flag; the DropdownMenu below recomposes from it.
    IconButton(onClick = { menuExpanded.value = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "Menu")
    }
    // Tapping outside or pressing back calls onDismissRequest, which closes the menu without
    // running any action.
    DropdownMenu(
        expanded = menuExpanded.value,
        onDismissRequest = { menuExpanded.value = false },
    ) {
        DropdownMenuItem(
            text = refreshMenuText,
            onClick = {
                menuExpanded.value = false
                viewModel.loadInbox()
            },
        )
        DropdownMenuItem(
            text = teamCallsMenuText,
            onClick = {
                menuExpanded.value = false
                navController.navigate("team-calls")
            },
        )
        // Settings is not a route here; the item only sets showSettings and never resets it.
        DropdownMenuItem(
            text = settingsMenuText,
            onClick = {
                menuExpanded.value = false
                showSettings.value = true
            },
        )
        DropdownMenuItem(
            text = logOutMenuText,
            onClick = {
                menuExpanded.value = false
                // After logout, return to the login screen and drop the chat screen from the back stack.
                viewModel.logout {
                    navController.navigate("login") { popUpTo("chat") { inclusive = true } }
                }
            },
        )
    }
}
