/*
 * Covers WhatsApp calling from a conversation. An outgoing call connects, mutes, enters
 * picture-in-picture and ends. Other cases are a contact who has not allowed calls, a signed-out
 * user, a denied microphone, and incoming calls that are accepted or rejected. Tests sign in
 * through AppRobot, set permissions and calls on robot.server, and drive the screen by text and
 * content description. They then check the server's call records and request log, so both what is
 * shown and what was sent are verified.
 */
package com.midatec.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WhatsAppCallTest {
    @get:Rule
    val rule = appComposeRule()

    /**
     * Returns the scenario from openConversation after tapping the call icon, so tests can still
     * reach the activity.
     */
    private fun AppRobot.openCallScreen() = openConversation().also {
        waitForDescription("WhatsApp call").performClick()
    }

    @Test
    fun outgoingCallConnectsMutesMinimizesAndEnds() {
        val robot = AppRobot(rule).signedIn()
        robot.server.grantCallPermission(robot.account, robot.contact)
        robot.grant(Manifest.permission.RECORD_AUDIO)
        val scenario = robot.openCallScreen()
        robot.waitForText("Start WhatsApp call").performClick()
        robot.waitForText("Calling")
        val call = robot.server.whatsAppCalls.single()
        // The offer sent to the server must hold an audio m-line and at least one gathered
        // candidate line.
        assertTrue(call.offerSdp!!.contains("m=audio"))
        assertTrue(call.offerSdp!!.contains("a=candidate:"))

        robot.server.contactAnswers(call)
        robot.waitForText("Connected")
        // The substring "00:0" matches the call timer during its first ten seconds, for example
        // "00:03".
        robot.waitForText("00:0", substring = true)
        // The connected notice must be posted exactly once while the timer runs.
        assertEquals(1, robot.server.requests.count { it == "POST /whatsapp/calls/${call.id}/connected" })
        robot.waitForDescription("Mute").performClick()
        robot.waitForDescription("Unmute")

        robot.waitForDescription("Minimize call").performClick()
        // The mode change is delivered straight to the activity, and the End call control must
        // still be found while isPictureInPicture is true.
        scenario.onActivity { it.onPictureInPictureModeChanged(true, Configuration(it.resources.configuration)) }
        robot.waitForDescription("End call")
        scenario.onActivity { assertTrue(it.isPictureInPicture) }
        scenario.onActivity { it.onPictureInPictureModeChanged(false, Configuration(it.resources.configuration)) }

        robot.waitForDescription("End call").performClick()
        robot.waitForDescription("Conversation menu")
        assertEquals("terminated", call.state)
    }

    @Test
    fun permissionNotGrantedIsRequestedAndARefusedStartShowsTheServersMessage() {
        val robot = AppRobot(rule).signedIn()
        robot.grant(Manifest.permission.RECORD_AUDIO)
        robot.openCallScreen()
        robot.waitForText("Continue").performClick()
        robot.waitForText("Permission request sent")
        robot.waitForText("Back")
        assertEquals(listOf(robot.account.id to robot.contact.id), robot.server.permissionRequests)

        robot.server.grantCallPermission(robot.account, robot.contact)
        robot.waitForText("Back").performClick()
        robot.waitForDescription("WhatsApp call").performClick()
        robot.waitForText("Start WhatsApp call")
        // Clearing the server's permissions after the start button has appeared makes the start
        // request itself be refused. The server's message and the Failed status must then show.
        robot.server.callPermissions.clear()
        robot.waitForText("Start WhatsApp call").performClick()
        robot.waitForText("The contact has not allowed calls.")
        robot.waitForText("Failed")
    }

    @Test
    fun signedOutCallScreenAsksToSignInAgain() {
        val robot = AppRobot(rule).signedIn()
        robot.openConversation()
        // The token is cleared only after the conversation is open, so the call screen's own check
        // must catch the signed-out state.
        robot.tokenManager.clearToken()
        robot.waitForDescription("WhatsApp call").performClick()
        robot.waitForText("Sign in again to use WhatsApp calling.")
        robot.waitForText("Back")
    }

    @Test
    fun deniedMicrophoneShowsWhy() {
        val robot = AppRobot(rule).signedIn()
        robot.server.grantCallPermission(robot.account, robot.contact)
        val scenario = robot.openCallScreen()
        robot.waitForText("Start WhatsApp call").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertNotNull(request)
            // Answers the pending microphone request as denied. No call may then reach the server.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        robot.waitForText("Microphone permission is required for WhatsApp calls.")
        assertEquals(0, robot.server.whatsAppCalls.size)
    }

    @Test
    fun incomingCallIsFoundAcceptedAndConnected() {
        val robot = AppRobot(rule).signedIn()
        robot.grant(Manifest.permission.RECORD_AUDIO)
        robot.launch()
        robot.waitForText("Bob")
        val call = robot.server.contactRings(robot.account, robot.contact)
        // Moves time forward 2,500 ms before the Accept control is expected, so the ringing call
        // is found only after time passes.
        robot.advance(2_500)
        robot.waitForDescription("Accept call").performClick()
        robot.waitForText("Connected")
        assertEquals(1, robot.server.requests.count { it == "POST /whatsapp/calls/${call.id}/answer" })
        assertEquals("connected", call.state)
        robot.server.contactHangsUp(call)
        robot.advance(1_200)
        robot.waitForText("Back")
        robot.waitForText("Ended")
    }

    @Test
    fun incomingCallRejectedLeavesTheScreen() {
        val robot = AppRobot(rule).signedIn()
        robot.launch()
        robot.waitForText("Bob")
        val call = robot.server.contactRings(robot.account, robot.contact)
        robot.advance(2_500)
        robot.waitForDescription("Reject call").performClick()
        robot.waitFor { call.state == "rejected" }
        robot.waitFor { rule.onAllNodesWithContentDescription("Reject call").fetchSemanticsNodes().isEmpty() }
        robot.waitForText("Bob")
    }
}
