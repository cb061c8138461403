/*
 * Shows a logo and spinner while a one-off effect asks SplashViewModel whether a token is stored,
 * then navigates to chat or login and removes splash from the back stack.
 */
package com.midatec.app.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.midatec.app.R
import com.midatec.app.data.preferences.TokenManager

@Composable
fun SplashScreen(navController: NavController, tokenManager: TokenManager) {
    // Created anew on every recomposition; the effect keeps using the instance from the first
    // composition.
    val viewModel = SplashViewModel(tokenManager)
    // Keyed on Unit, so the check and navigation run once on entering composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (viewModel.isLoggedIn()) {
            // Inclusive popUpTo removes splash itself, so Back from the next screen does not
            // return here.
            navController.navigate("chat") { popUpTo("splash") { inclusive = true } }
        } else {
            navController.navigate("login") { popUpTo("splash") { inclusive = true } }
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.midatec_logo),
                contentDescription = "MidaTec",
                modifier = Modifier.size(132.dp)
            )
            CircularProgressIndicator(color = Color(0xFF128C7E))
        }
    }
}
