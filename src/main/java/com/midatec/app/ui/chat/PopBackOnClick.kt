/*
 * Click handler that pops the current destination off the given NavController's back stack.
 */
package com.midatec.app.ui.chat

import androidx.navigation.NavController

class PopBackOnClick(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
