/*
 * Runs the login flow and exposes its progress as a StateFlow of LoginState. login sets Loading,
 * sends an email or phone request through ChatRepository, then moves to Success or Error. After a
 * success it fetches the FCM token and hands it to the same repository in a separate coroutine.
 */
package com.midatec.app.ui.auth

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.dto.LoginRequest
import com.midatec.app.data.repository.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel(private val tokenManager: TokenManager) : ViewModel() {
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    fun login(identifier: String, password: String, usePhone: Boolean) {
        Log.d("LoginViewModel", "login() called with identifier=$identifier, usePhone=$usePhone")
        // Set before the coroutine starts, so observers see Loading at once.
        _loginState.value = LoginState.Loading

        viewModelScope.launch {
            val repository = ChatRepository(tokenManager)
            // Only one of phone or email is filled, chosen by usePhone.
            val request = if (usePhone) {
                LoginRequest(phone = identifier, password = password)
            } else {
                LoginRequest(email = identifier, password = password)
            }
            Log.d("LoginViewModel", "Making login request for identifier=$identifier")
            val result = repository.login(request)
            Log.d("LoginViewModel", "Login result: $result")

            result.onSuccess { response ->
                Log.d("LoginViewModel", "Login success: ${response.user}")
                // Success is published before FCM registration, whose outcome never changes the
                // state.
                _loginState.value = LoginState.Success(response.user)
                // Get FCM token and register it (asynchronously)
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val tokenStr = task.result
                            // The completion listener is a callback outside any coroutine, so the
                            // suspend call needs a new launch in viewModelScope.
                            viewModelScope.launch {
                                repository.updateFcmToken(tokenStr)
                            }
                        } else {
                            Log.w("LoginViewModel", "Unable to get FCM token", task.exception)
                        }
                    }
            }
            result.onFailure { error ->
                Log.e("LoginViewModel", "Login failed", error)
                // Falls back to fixed text when the exception carries no message.
                _loginState.value = LoginState.Error(error.message ?: "Network error")
            }
        }
    }
}
