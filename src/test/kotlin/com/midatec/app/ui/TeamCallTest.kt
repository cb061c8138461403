/*
 * Exercises team calls between users of one tenant, through the team-call screen reached from the
 * menu. An outgoing audio call connects, mutes, toggles the speaker and ends. A video call first
 * fails without a camera and succeeds once one is registered. An incoming call is answered and
 * then ended by the mate, and another is rejected. One test builds WebRtcCallClient directly to
 * check its camera failure path. Results are read from screen text and content descriptions and
 * from the call and signal records on robot.server.
 */
package com.midatec.app.ui

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midatec.app.service.WebRtcCallClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

@RunWith(AndroidJUnit4::class)
class TeamCallTest {
    @get:Rule
    val rule = appComposeRule()

    /**
     * Launches the activity itself and then opens Menu, then Team calls, so callers must not
     * launch first.
     */
    private fun AppRobot.openTeamCalls() {
        launch()
        waitForDescription("Menu").performClick()
        waitForText("Team calls").performClick()
    }

    @Test
    fun audioCallToATeamMateConnectsMutesAndEnds() {
        val robot = AppRobot(rule).signedIn()
        val mate = robot.server.addUser(robot.tenant, "Carl", "carl@acme.test", "pw-carl")
        robot.grant(Manifest.permission.RECORD_AUDIO)
        robot.openTeamCalls()
        robot.waitForText("Carl")
        robot.waitForText("Audio").performClick()
        robot.waitForText("Calling")
        val call = robot.server.teamCalls.single()
        assertEquals(mate.id, call.calleeId)
        // Waits for an ice-candidate signal from this user on the new call, which proves
        // candidates are sent before the mate answers.
        robot.waitFor { robot.server.signals.any { it.callId == call.id && it.senderId == robot.user.id && it.type == "ice-candidate" } }

        robot.server.teamMateAnswers(call)
        robot.waitForText("Connected")
        robot.waitForDescription("Mute microphone").performClick()
        robot.waitForDescription("Unmute microphone")
        robot.waitForDescription("Speaker on").performClick()
        robot.waitForDescription("Speaker off")
        robot.waitForDescription("End call").performClick()
        // call.state is the server's record, so this checks that the hang-up reached the server
        // and not only the screen.
        robot.waitFor { call.state == "ended" }
        robot.waitForText("Team mates")
    }

    @Test
    fun videoCallNeedsACameraAndTurnsItOff() {
        val robot = AppRobot(rule).signedIn()
        robot.server.addUser(robot.tenant, "Carl", "carl@acme.test", "pw-carl")
        robot.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        robot.openTeamCalls()
        robot.waitForText("Video").performClick()
        // No camera is registered with CameraManager yet, so the first video attempt must stop
        // with this message.
        robot.waitForText("No camera is available for a video call.")
        robot.waitForText("Back").performClick()

        val cameras = robot.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Registers one front-facing camera through Robolectric's CameraManager shadow. The second
        // attempt's offer must then carry an m=video line.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(cameras).addCamera("1", front)
        robot.waitForText("Video").performClick()
        robot.waitForText("Calling")
        assertTrue(robot.server.teamCalls.last().offerSdp.contains("m=video"))
        robot.server.teamMateAnswers(robot.server.teamCalls.last())
        robot.waitForText("Connected")
        robot.waitForDescription("Turn camera off").performClick()
        robot.waitForDescription("Turn camera on")
    }

    @Test
    fun videoClientWhoseCameraCannotStartReleasesItsConnection() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val statuses = mutableListOf<String>()
        val error = assertThrows(IllegalStateException::class.java) {
            // The constructor itself throws when no camera is found. The status lambda, the last
            // argument, must still have received exactly one status, "ended".
            WebRtcCallClient(app, true, EglBase.create().eglBaseContext, SurfaceViewRenderer(app), null, {}, { statuses += it })
        }
        assertEquals("No camera is available for a video call.", error.message)
        assertEquals(listOf("ended"), statuses)
    }

    @Test
    fun incomingCallIsListedAnsweredAndLeftWhenTheMateEnds() {
        val robot = AppRobot(rule).signedIn()
        val mate = robot.server.addUser(robot.tenant, "Carl", "carl@acme.test", "pw-carl")
        robot.grant(Manifest.permission.RECORD_AUDIO)
        val call = robot.server.teamMateCalls(mate, robot.user, "audio")
        robot.openTeamCalls()
        robot.waitForText("Carl (audio)")
        // The first Answer tap moves the call to Ringing. The test then waits for an enabled
        // Answer button and taps it again to connect.
        robot.waitForText("Answer").performClick()
        robot.waitForText("Ringing")
        robot.waitFor { rule.onAllNodes(hasText("Answer") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        robot.waitForText("Answer").performClick()
        robot.waitForText("Connected")
        robot.waitFor { call.state == "answered" }
        robot.server.teamMateEnds(call)
        robot.waitForText("Team mates")
    }

    @Test
    fun incomingCallRejectedLeaves() {
        val robot = AppRobot(rule).signedIn()
        val mate = robot.server.addUser(robot.tenant, "Carl", "carl@acme.test", "pw-carl")
        val call = robot.server.teamMateCalls(mate, robot.user, "audio")
        robot.openTeamCalls()
        robot.waitForText("Answer").performClick()
        robot.waitForText("Reject").performClick()
        robot.waitFor { call.state == "rejected" }
        robot.waitForText("Team mates")
    }
}
