/*
 * Tests the inbox: the contact list with unread badges, manual refresh, search, and the offline
 * cache fallback. Further tests cover account choice kept in TokenManager across a relaunch, the
 * web chat WebView, new-chat creation and its refusal, and the update prompt. Each test signs in,
 * seeds the server, launches MainActivity and reaches items through openMenuItem or direct taps.
 */
package com.midatec.app.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.midatec.app.service.WebSocketService
import com.midatec.app.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InboxTest {
    @get:Rule
    val rule = appComposeRule()

    private fun AppRobot.openMenuItem(item: String) {
        waitForDescription("Menu").performClick()
        waitForText(item).performClick()
    }

    @Test
    fun inboxListsContactsWithBadgesRefreshesAndSearches() {
        val robot = AppRobot(rule).signedIn()
        robot.server.contactWritesIn(robot.contact, "First")
        robot.server.contactWritesIn(robot.contact, "Second")
        robot.launch()
        robot.waitForText("Second")
        // "2" is the unread badge for the two seeded messages.
        robot.waitForText("2")
        // Launching the inbox starts WebSocketService.
        assertEquals(WebSocketService::class.java.name, shadowOf(robot.app).nextStartedService.component?.className)

        val dana = robot.server.addContact(robot.tenant, "+15550999", "Dana")
        robot.server.contactWritesIn(dana, "Dana here")
        // The contact added after launch appears only once the menu's Refresh reloads the list.
        robot.openMenuItem("Refresh")
        robot.waitForText("Dana here")

        rule.onNode(hasSetTextAction() and hasText("Search")).performTextInput("dan")
        robot.waitGone("Bob")
        // After typing, the field's text is "dan", so the field is found by that text to clear it.
        rule.onNode(hasSetTextAction() and hasText("dan")).performTextClearance()
        robot.waitForText("Bob")
    }

    @Test
    fun offlineShowsTheCachedInboxUntilARefreshSucceeds() {
        val robot = AppRobot(rule).signedIn()
        robot.server.contactWritesIn(robot.contact, "Cached hello")
        robot.launch()
        robot.waitForText("Cached hello")
        robot.server.online = false
        robot.openMenuItem("Refresh")
        robot.waitForText("No internet connection. Showing saved messages.")
        robot.waitForText("Cached hello")
        robot.server.online = true
        robot.openMenuItem("Refresh")
        robot.waitGone("No internet connection. Showing saved messages.")
    }

    @Test
    fun chosenAccountIsKeptAcrossARestartAndSettingsOpenTheWebChat() {
        val robot = AppRobot(rule).signedIn()
        robot.server.addAccount(robot.tenant, "9", "Sales")
        // The selected id is stored as a Long, so "9" is read back as 9L. The account whose id is
        // "legacy" is absent from the list, as asserted below.
        robot.server.addAccount(robot.tenant, "legacy", "Old line")
        robot.launch()
        robot.openMenuItem("Settings")
        robot.waitForText("Sales").performClick()
        robot.waitFor { robot.tokenManager.getSelectedWhatsAppAccountId() == 9L }
        assertEquals(0, rule.onAllNodesWithText("Old line").fetchSemanticsNodes().size)
        robot.waitForText("Open web chat").performClick()

        // A second launch stands for a restart; the chosen account must still come from
        // TokenManager.
        val scenario = robot.launch()
        robot.waitForText("Bob")
        robot.openMenuItem("Settings")
        robot.waitForText("Sales")
        assertEquals(9L, robot.tokenManager.getSelectedWhatsAppAccountId())
        robot.waitForText("Open web chat").performClick()
        var url: String? = null
        // The WebView is added to the activity's views later, so each poll searches the decor view
        // until a WebView has loaded a URL.
        robot.waitFor {
            scenario.onActivity { url = findWebView(it.window.decorView)?.let { view -> shadowOf(view).lastLoadedUrl } }
            url != null
        }
        // The bridge URL is built from Constants.BASE_URL and the stored token.
        assertEquals("${Constants.BASE_URL}mobile/chat-bridge?token=${robot.tokenManager.getToken()}", url)
    }

    @Test
    fun newChatCreatesTheContactAndOpensItButShowsARefusal() {
        val robot = AppRobot(rule).signedIn()
        robot.launch()
        robot.waitForDescription("New chat").performClick()
        robot.waitForText("Start chat").performClick()
        // Start chat with an empty phone is refused, and the screen shows the server's 422 status.
        robot.waitForText("Failed to create contact (422)")

        rule.onNode(hasSetTextAction() and hasText("Phone")).performTextInput("+15550777")
        rule.onNode(hasSetTextAction() and hasText("Name (optional)")).performTextInput("Eve")
        robot.waitForText("Start chat").performClick()
        robot.waitForText("Eve")
        robot.waitForDescription("Conversation menu")
        assertEquals("Eve", robot.server.contacts.last().name)
    }

    @Test
    fun updatePromptOpensTheDownloadAndIsDismissed() {
        val robot = AppRobot(rule).signedIn()
        // This JSON advertises version 1.3.0 with a download_url. The prompt shows the version,
        // and Download opens that URL.
        robot.server.appVersion = JsonObject().apply {
            addProperty("version", "1.3.0")
            addProperty("version_code", 13)
            addProperty("download_url", "https://downloads.example/app.apk")
            addProperty("available", true)
        }
        robot.launch()
        robot.waitForText("Version 1.3.0 is available.")
        robot.waitForText("Download").performClick()
        val opened = shadowOf(robot.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.example/app.apk", opened.dataString)
        robot.waitForText("Later").performClick()
        robot.waitGone("Version 1.3.0 is available.")
    }

    /**
     * Searches the view tree depth-first, in child order, and returns the first WebView found, or
     * null when there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
