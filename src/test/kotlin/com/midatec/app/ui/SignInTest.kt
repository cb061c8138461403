/*
 * Drives the sign-in screen end to end through AppRobot. It covers an email sign-in that reaches
 * the inbox and registers a push token, and a phone sign-in that fails first on bad credentials
 * and then because the server is offline. It also covers logging out from the menu. Assertions
 * read the token store and robot.server's request log.
 */
package com.midatec.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val rule = appComposeRule()

    @Test
    fun signInByEmailOpensTheInboxAndSendsThePushToken() {
        val robot = AppRobot(rule)
        robot.server.contactWritesIn(robot.contact, "Hello from Bob")
        robot.launch()
        robot.waitForText("Sign in to MidaTec")
        robot.waitForText("Email").performClick()
        // Matching hasSetTextAction together with the label picks the editable field, not the
        // same-labelled tab that was clicked just above.
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput("ana@acme.test")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("pw-ana")
        robot.waitForText("Sign in").performClick()
        robot.waitForText("Hello from Bob")
        robot.waitForText("Bob")
        robot.waitFor { robot.user.pushTokens.isNotEmpty() }
    }

    @Test
    fun failedSignInShowsWhyAndStoresNoToken() {
        val robot = AppRobot(rule)
        robot.launch()
        robot.waitForText("Phone").performClick()
        rule.onNode(hasSetTextAction() and hasText("Phone")).performTextInput("+15550100")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("wrong")
        robot.waitForText("Sign in").performClick()
        robot.waitForText("Invalid email/phone or password")
        // Taking the server offline for the second attempt checks that a connection error is
        // reported apart from a credentials error. online is restored before the token check.
        robot.server.online = false
        robot.waitForText("Sign in").performClick()
        robot.waitForText("Cannot connect to https://live-server.example", substring = true)
        robot.server.online = true
        assertNull(robot.tokenManager.getToken())
    }

    @Test
    fun logOutFromTheMenuReturnsToLogin() {
        val robot = AppRobot(rule).signedIn()
        robot.launch()
        robot.waitForText("Bob")
        robot.waitForDescription("Menu").performClick()
        robot.waitForText("Log out").performClick()
        robot.waitForText("Sign in to MidaTec")
        assertNull(robot.tokenManager.getToken())
        robot.waitFor { robot.server.requests.contains("POST /auth/logout") }
    }
}
