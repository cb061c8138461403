/*
 * Tests message-level actions in an open conversation. Selection covers deleting, deselecting and
 * forwarding to another contact. The conversation menu covers hide, reload, block, report and
 * contact info, and further tests open media viewers and toggle translation. menu opens the
 * conversation menu and taps an item; outcomes are checked on the server's message list, in the
 * latest toast or on screen.
 */
package com.midatec.app.ui

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midatec.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MessageActionsTest {
    @get:Rule
    val rule = appComposeRule()

    private fun AppRobot.menu(item: String) {
        waitForDescription("Conversation menu").performClick()
        waitForText(item).performClick()
    }

    @Test
    fun selectionDeletesAndForwards() {
        val robot = AppRobot(rule).signedIn()
        robot.server.setPlanPaid(robot.tenant, true)
        val dana = robot.server.addContact(robot.tenant, "+15550999", "Dana")
        robot.server.contactWritesIn(robot.contact, "Keep me")
        robot.server.contactWritesIn(robot.contact, "Drop one")
        robot.server.contactWritesIn(robot.contact, "Drop two")
        robot.openConversation()
        // A long click starts selection with one message, and a plain click while selecting adds
        // another.
        robot.waitForText("Drop one").performTouchInput { longClick() }
        robot.waitForText("1 selected")
        robot.waitForText("Drop two").performClick()
        robot.waitForText("2 selected")
        robot.waitForDescription("Delete selected").performClick()
        robot.waitGone("Drop one")
        robot.waitGone("Drop two")
        // Deleted messages stay on the server with their deleted flag set, so the count of flagged
        // messages must reach 2.
        robot.waitFor { robot.server.messages.count { it.deleted } == 2 }

        robot.waitForText("Keep me").performTouchInput { longClick() }
        // Clicking the only selected message deselects it, which leaves selection mode.
        robot.waitForText("Keep me").performClick()
        robot.waitGone("1 selected")
        robot.waitForText("Keep me").performTouchInput { longClick() }
        robot.waitForDescription("Forward selected").performClick()
        robot.waitForText("Dana").performClick()
        robot.waitFor { ShadowToast.getTextOfLatestToast() == "1 message(s) forwarded" }
        // The forwarded copy is the only message stored for the second contact.
        assertEquals("Keep me", robot.server.messages.single { it.contactId == dana.id }.body)
    }

    @Test
    fun menuReloadsHidesBlocksReportsAndShowsContactInfo() {
        val robot = AppRobot(rule).signedIn()
        robot.server.contactWritesIn(robot.contact, "Visible")
        robot.openConversation()
        robot.waitForText("Visible")
        // Hiding clears what is shown; a message written afterwards shows up after Reload.
        robot.menu("Hide visible messages")
        robot.waitGone("Visible")
        robot.server.contactWritesIn(robot.contact, "Arrived later")
        robot.menu("Reload")
        robot.waitForText("Arrived later")
        robot.menu("Block contact")
        robot.waitFor { ShadowToast.getTextOfLatestToast() == "This contact is blocked for future account controls." }
        robot.menu("Report contact")
        robot.waitFor { ShadowToast.getTextOfLatestToast() == "Report submitted for review." }
        robot.menu("Contact info")
        robot.waitForText("Phone: +15550200")
        robot.waitForText("Close").performClick()
        // The header prompt opens the same contact info as the menu item.
        robot.waitForText("Tap for contact info").performClick()
        robot.waitForText("Phone: +15550200")
    }

    @Test
    fun imageAndVideoMessagesOpenAndClose() {
        val robot = AppRobot(rule).signedIn()
        // Messages are appended straight to the server's list with media bytes and readAt set, so
        // they load already read. The image carries a real PNG so it can be decoded.
        robot.server.messages += StandInServer.Message(
            9001, robot.tenant.id, robot.contact.id, robot.account.id, "inbound", "image", "received", null, null,
            media = pngBytes(), mimeType = "image/png", readAt = "2026-01-01T00:00:00Z",
        )
        robot.server.messages += StandInServer.Message(
            9002, robot.tenant.id, robot.contact.id, robot.account.id, "inbound", "video", "received", null, null,
            media = ByteArray(16), mimeType = "video/mp4", readAt = "2026-01-01T00:00:00Z",
        )
        robot.openConversation()
        robot.waitForDescription("Image message").performClick()
        robot.waitForText("Close").performClick()
        robot.waitGone("Close")
        robot.waitForDescription("Play video").performClick()
        robot.waitForText("Close").performClick()
        robot.waitGone("Close")
    }

    @Test
    fun translationShowsTranslatedTextsAndTurnsOff() {
        val robot = AppRobot(rule).signedIn()
        robot.server.contactWritesIn(robot.contact, "Bonjour")
        robot.openConversation()
        robot.menu("Translate to…")
        robot.waitForText("Spanish").performClick()
        // The translated text is expected as the language code in brackets followed by the
        // original text.
        robot.waitForText("[es] Bonjour")
        robot.menu("Translation off")
        robot.waitGone("[es] Bonjour")
        robot.menu("Translation on")
        robot.waitForText("[es] Bonjour")
    }

    /**
     * Compresses a 4x4 bitmap to PNG, giving bytes that decode as an image.
     */
    private fun pngBytes(): ByteArray {
        val bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        return java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
