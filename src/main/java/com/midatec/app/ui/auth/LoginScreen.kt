/*
 * Renders the sign-in form and drives LoginViewModel with it. The user picks email or phone, types
 * an identifier and a password, and the button passes them to login. loginState decides the rest:
 * an error line, a spinner in place of the button while loading, and navigation to the chat route
 * on success. The form fields use rememberSaveable, so they survive rotation and process
 * recreation, while the view model is built once from the given TokenManager.
 */
package com.midatec.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.ui.chat.finishScreenOptions

@Composable
fun LoginScreen(navController: NavController, tokenManager: TokenManager) {
    // The factory runs only when the current ViewModelStoreOwner has no LoginViewModel yet, so
    // later recompositions reuse the same instance and its state.
    val viewModel = viewModel { LoginViewModel(tokenManager) }
    val state by viewModel.loginState.collectAsState()
    // usePhone changes only the field label, the keyboard type and the flag passed to login; typed
    // text is kept when switching between email and phone.
    var usePhone by rememberSaveable { mutableStateOf(false) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // Keyed on state, the effect restarts on every state change and only a Success value
    // navigates; a recomposition that keeps the same state does not navigate again.
    LaunchedEffect(state) {
        // Splash is gone by now, so the login screen is dropped from the back stack as well.
        if (state is LoginState.Success) navController.navigate("chat") {
            finishScreenOptions()
            popUpTo("login") { inclusive = true }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Sign in to MidaTec", style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !usePhone, onClick = { usePhone = false }, label = { Text("Email") })
            FilterChip(selected = usePhone, onClick = { usePhone = true }, label = { Text("Phone") })
        }
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = { Text(if (usePhone) "Phone" else "Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = if (usePhone) KeyboardType.Phone else KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        (state as? LoginState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
        // While loading, the button is not composed at all, so a second login cannot be started
        // until the state moves on.
        if (state is LoginState.Loading) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp))
        } else {
            // The identifier is trimmed but the password is sent exactly as typed. The button
            // needs a non-blank identifier and a non-empty password, so a password made only of
            // spaces is accepted.
            Button(
                onClick = { viewModel.login(identifier.trim(), password, usePhone) },
                enabled = identifier.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign in") }
        }
    }
}
