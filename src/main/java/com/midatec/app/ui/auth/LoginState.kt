/*
 * Login screen states: idle, loading, success carrying the user, or error with a message.
 */
package com.midatec.app.ui.auth

import com.midatec.app.data.remote.dto.UserDto

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(val user: UserDto) : LoginState()
    data class Error(val message: String) : LoginState()
}
