/*
 * Reports the user as logged in whenever TokenManager holds a token.
 */
package com.midatec.app.ui.splash

import com.midatec.app.data.preferences.TokenManager

class SplashViewModel(private val tokenManager: TokenManager) {
    fun isLoggedIn(): Boolean = tokenManager.hasToken()
}
