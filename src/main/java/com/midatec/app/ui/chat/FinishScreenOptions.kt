/*
 * Pops everything up to and including "splash", and reuses a destination already on top.
 */
package com.midatec.app.ui.chat

import androidx.navigation.NavOptionsBuilder

internal val finishScreenOptions: NavOptionsBuilder.() -> Unit = {
    popUpTo("splash") { inclusive = true }
    launchSingleTop = true
}
