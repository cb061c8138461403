/*
 * Tests the conversation screen against StandInServer: read marks and unread badges, sending with
 * and without an account, and swipe replies with quote jumps. Further tests cover live updates
 * through WebSocketService, ordering of overlapping loads, the offline cache fallback and the
 * expired-plan row. Tests seed messages with contactWritesIn before or after opening, then wait on
 * both the screen and the server's lists.
 */
package com.midatec.app.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midatec.app.data.repository.ChatRepository
import com.midatec.app.service.WebSocketService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConversationTest {
    @get:Rule
    val rule = appComposeRule()

    @Test
    fun openingMarksIncomingMessagesReadAndClearsTheBadge() {
        val robot = AppRobot(rule).signedIn()
        val first = robot.server.contactWritesIn(robot.contact, "One")
        robot.server.contactWritesIn(robot.contact, "Two")
        robot.launch()
        // "2" is the inbox's unread badge for the two incoming messages. waitGone("2") at the end
        // shows that reading cleared it.
        robot.waitForText("2")
        robot.waitForText("Bob").performClick()
        robot.waitForText("One")
        robot.waitForText("Two")
        robot.waitFor { robot.server.messages.all { it.readAt != null } }
        // Marking read leaves the server's order unchanged: the first written message is still
        // first.
        assertEquals(first.id, robot.server.messages.first().id)
        robot.waitForDescription("Back").performClick()
        robot.waitForText("Two")
        robot.waitGone("2")
    }

    @Test
    fun sendingTextPostsItWithTheAccountAndListsIt() {
        val robot = AppRobot(rule).signedIn()
        robot.server.setPlanPaid(robot.tenant, true)
        robot.openConversation()
        robot.sendText("Hello Bob")
        robot.waitForText("Message sent")
        robot.waitForText("Hello Bob")
        // Exactly one message was posted, and it carries the seeded account's id.
        assertEquals(robot.account.id, robot.server.messages.single().accountId)
    }

    @Test
    fun sendingWithoutAnAccountSaysSo() {
        val robot = AppRobot(rule).signedIn()
        robot.server.setPlanPaid(robot.tenant, true)
        robot.server.accounts.clear()
        robot.openConversation()
        robot.sendText("Hello")
        robot.waitForText("No WhatsApp account is configured")
        // The screen names the missing account, and nothing reached the server.
        assertEquals(0, robot.server.messages.size)
    }

    @Test
    fun swipeRepliesWithTheQuoteAndTappingAQuoteScrollsToIt() {
        val robot = AppRobot(rule).signedIn()
        robot.server.setPlanPaid(robot.tenant, true)
        val question = robot.server.contactWritesIn(robot.contact, "Question?")
        (1..30).forEach { robot.server.contactWritesIn(robot.contact, "Filler $it") }
        robot.openConversation()
        robot.waitForText("Filler 30")
        // Scrolling to index 0 brings the question into view so it can be swiped.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        // A slow 800 ms right swipe, starting just inside the row's left edge and ending 150 px
        // past its right edge, starts a reply.
        robot.waitForText("Question?").performTouchInput { swipeRight(startX = left + 2f, endX = right + 150f, durationMillis = 800) }
        robot.waitForText("Replying to message")
        robot.sendText("Answer")
        robot.waitFor { robot.server.messages.any { it.body == "Answer" } }
        // The reply links to the question through its wamid.
        assertEquals(question.wamid, robot.server.messages.last().contextWamid)
        // Tapping the "↩" quote scrolls the list back until the question is displayed.
        robot.waitForText("↩ Question?").performClick()
        robot.waitForText("Question?").assertIsDisplayed()
    }

    @Test
    fun aContactWritingInReloadsTheOpenConversation() {
        val robot = AppRobot(rule).signedIn()
        robot.openConversation()
        // Robolectric only records a started service, so the test builds WebSocketService from the
        // recorded intent and starts it itself.
        val started = shadowOf(robot.app).nextStartedService
        assertEquals(WebSocketService::class.java.name, started.component?.className)
        Robolectric.buildService(WebSocketService::class.java, started).create().startCommand(0, 1)
        // The socket must be open before the message is written, so the update arrives over it and
        // not through a later load.
        robot.waitFor { robot.server.openSockets(robot.tenant) == 1 }
        robot.server.contactWritesIn(robot.contact, "Live message")
        robot.waitForText("Live message")
    }

    @Test
    fun anEarlierLoadAnsweringLastDoesNotReplaceTheLatest() {
        val robot = AppRobot(rule).signedIn()
        val earlier = robot.server.contactWritesIn(robot.contact, "Earlier")
        // The server's next conversation answer is held until held.countDown, so the first load
        // answers after the reload.
        val held = robot.server.holdNextConversation()
        robot.openConversation()
        // Reads requests under the server's lock, the same lock the status change below is made
        // under.
        robot.waitFor { synchronized(robot.server) { robot.server.requests.any { it.startsWith("GET /whatsapp/conversations") } } }
        // A status change after the held answer was made, so the cache tells which answer came last.
        synchronized(robot.server) { earlier.status = "read" }
        robot.server.contactWritesIn(robot.contact, "Newer")
        robot.waitForDescription("Conversation menu").performClick()
        robot.waitForText("Reload").performClick()
        // The reload's answer arrives while the first request is still held, so "Newer" is on
        // screen before the held answer lands.
        robot.waitForText("Newer")
        held.countDown()
        // The held answer lands in the cache first, with the earlier status.
        robot.waitFor { runBlocking { ChatRepository(robot.tokenManager).cachedConversation(robot.contact.id) }.messages.any { it.id == earlier.id && it.status == "received" } }
        // Cache writes run one at a time: once this one is done, the held answer is on its way to the screen.
        runBlocking { ChatRepository(robot.tokenManager).loadInbox() }
        // advance(0) runs posted main-looper work without moving time, and one frame lets compose
        // redraw. "Newer" still existing shows the late, earlier answer did not replace it.
        robot.advance(0)
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Newer").assertExists()
    }

    @Test
    fun offlineShowsTheCachedConversation() {
        val robot = AppRobot(rule).signedIn()
        robot.server.contactWritesIn(robot.contact, "Kept offline")
        robot.openConversation()
        robot.waitForText("Kept offline")
        // Going offline makes the reload fail, so the screen falls back to the cached conversation
        // and says so.
        robot.server.online = false
        robot.waitForDescription("Conversation menu").performClick()
        robot.waitForText("Reload").performClick()
        robot.waitForText("No internet connection. Showing saved messages.")
        robot.waitForText("Kept offline")
        robot.server.online = true
    }

    @Test
    fun planRowRenewsRechecksAndRetries() {
        // The plan is left unpaid, so the conversation shows the expired-plan row.
        val robot = AppRobot(rule).signedIn()
        robot.openConversation()
        robot.waitForText("Your plan has expired")
        robot.waitForText("Renew").performClick()
        val renewal = shadowOf(robot.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, renewal.action)
        // The renewal link is built from the server's baseUrl and the tenant id.
        assertEquals("${robot.server.baseUrl}billing/renew?tenant=${robot.tenant.id}", renewal.dataString)

        // Offline, Re-check reports that the plan could not be checked. Once back online and paid,
        // Retry clears the row and sending succeeds.
        robot.server.online = false
        robot.waitForText("Re-check").performClick()
        robot.waitForText("Could not check your plan")
        robot.server.online = true
        robot.server.setPlanPaid(robot.tenant, true)
        robot.waitForText("Retry").performClick()
        robot.sendText("Paid now")
        robot.waitForText("Message sent")
        assertNotNull(robot.server.messages.singleOrNull { it.body == "Paid now" })
    }
}
