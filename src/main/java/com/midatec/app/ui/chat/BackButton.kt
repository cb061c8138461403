/*
 * Draws a white back-arrow icon button for the chat screen. Tapping it runs a PopBackOnClick bound
 * to the same NavController, which pops the navigation back stack.
 */
package com.midatec.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

class BackButton(
    private val navController: NavController
) {
    @Composable
    operator fun invoke() {
        // A new PopBackOnClick is built on each composition of invoke, because it is not wrapped
        // in remember here.
        IconButton(
            onClick = PopBackOnClick(navController),
            content = {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
        )
    }
}
