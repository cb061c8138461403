/*
 * Tests the composer's attachment paths end to end. Picker and camera intents are answered through
 * Robolectric's record of started activities. Voice notes go through the shadowed MediaRecorder,
 * and location comes from a seeded last-known fix. A further test checks the disabled state when
 * no account exists. Most tests sign in, mark the plan paid via openPaidConversation, then check
 * what reached server.messages. answer must follow the tap that started an activity for result,
 * because it takes the next started activity off the shadow's queue.
 */
package com.midatec.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midatec.app.MainActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(AndroidJUnit4::class)
class AttachmentTest {
    @get:Rule
    val rule = appComposeRule()

    /**
     * Without the paid plan the conversation shows the expired-plan row, which ConversationTest's
     * plan test relies on.
     */
    private fun AppRobot.openPaidConversation(): ActivityScenario<MainActivity> {
        server.setPlanPaid(tenant, true)
        return openConversation()
    }

    /** Answers the activity the app started for a result, as the host's picker or camera does. */
    private fun ActivityScenario<MainActivity>.answer(data: Intent?, check: (Intent) -> Unit = {}) = onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        // check sees the started intent before any result is delivered. receiveResult then returns
        // RESULT_OK with data; a null data stands for a picker that chose nothing.
        check(started.intent)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun AppRobot.sendComposer() = waitForDescription("Send message").performClick()

    @Test
    fun pickedFilesAreStagedAndUploadedWithTheCaption() {
        val robot = AppRobot(rule).signedIn()
        val scenario = robot.openPaidConversation()
        // Each pair is a sheet label and the MIME type its picker intent must carry. Answering
        // with null stages nothing, so the loop can reopen the sheet for the next type.
        val types = listOf("Gallery" to "image/*", "GIF" to "image/gif", "Video" to "video/*", "Document" to "application/*", "Audio" to "audio/*")
        types.forEach { (label, type) ->
            robot.waitForDescription("Attach file or GIF").performClick()
            robot.waitForText(label)
            // waitForText returns the first match, but "GIF" also appears outside the sheet (see
            // below). The last node with the label is the sheet's entry.
            rule.onAllNodesWithText(label).onLast().performClick()
            scenario.answer(null) { assertEquals(type, it.type) }
        }
        // The GIF control outside the sheet opens the same image/gif picker as the sheet entry.
        robot.waitForText("GIF").performClick()
        scenario.answer(null) { assertEquals("image/gif", it.type) }

        // The file sits in the app's cache dir and is answered as a file Uri, so the app reads
        // these four bytes and shows the file name as the staged label.
        val photo = File(robot.app.cacheDir, "holiday.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        robot.waitForDescription("Attach file or GIF").performClick()
        robot.waitForText("Gallery").performClick()
        scenario.answer(Intent().setData(Uri.fromFile(photo)))
        robot.waitForText("📎 holiday.png")
        rule.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Look")
        robot.sendComposer()
        // Waits on the server, since the upload completes asynchronously. single then also proves
        // the caption went with the media rather than as a separate message.
        robot.waitFor { robot.server.messages.any { it.media != null } }
        val sent = robot.server.messages.single()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), sent.media)
        assertEquals("image/png", sent.mimeType)
        assertEquals("Look", sent.caption)
        robot.waitForText("Media sent")
        // A progress node at 1 in the range 0..1 shows the upload progress reached completion.
        robot.waitFor { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cameraPhotoIsStagedAndSent() {
        val robot = AppRobot(rule).signedIn()
        robot.grant(Manifest.permission.CAMERA)
        val scenario = robot.openPaidConversation()
        robot.waitForDescription("Take photo").performClick()
        // The camera answer carries only a 2x2 Bitmap in the "data" extra, with no output Uri. The
        // staged label starts with "📎 photo-" and is matched by substring, and the upload is
        // expected as image/jpeg.
        scenario.answer(Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))) {
            assertEquals("android.media.action.IMAGE_CAPTURE", it.action)
        }
        robot.waitForText("📎 photo-", substring = true)
        robot.sendComposer()
        robot.waitFor { robot.server.messages.any { it.mimeType == "image/jpeg" } }
    }

    @Test
    fun voiceNoteIsRecordedStoppedAndSentOrDiscarded() {
        val robot = AppRobot(rule).signedIn()
        robot.grant(Manifest.permission.RECORD_AUDIO)
        robot.openPaidConversation()
        // Three rounds follow. Cancel discards during recording, and Stop then Delete discards the
        // finished note; the zero count shows neither uploaded anything. Stop then Send uploads
        // the note.
        robot.waitForDescription("Record voice message").performClick()
        robot.waitForText("Cancel").performClick()
        robot.waitGone("Recording…")

        robot.waitForDescription("Record voice message").performClick()
        robot.waitForText("Stop").performClick()
        robot.waitForText("Voice note ready")
        robot.waitForText("Delete").performClick()
        robot.waitGone("Voice note ready")
        assertEquals(0, robot.server.messages.size)

        robot.waitForDescription("Record voice message").performClick()
        robot.waitForText("Stop").performClick()
        robot.waitForText("Send").performClick()
        // The server stores the note with type "audio", and the list shows it with the audio
        // placeholder text.
        robot.waitFor { robot.server.messages.any { it.type == "audio" } }
        robot.waitForText("🎤 Audio message")
    }

    @Test
    @Config(shadows = [RecorderWithNoAudioYet::class])
    fun voiceNoteEndedBeforeAnyAudioIsDropped() {
        // With stop() throwing, ending a recording by Cancel or by Send leaves no ready note. An
        // explicit Stop still reaches the ready state, and nothing is uploaded in any case.
        val robot = AppRobot(rule).signedIn()
        robot.grant(Manifest.permission.RECORD_AUDIO)
        robot.openPaidConversation()
        listOf("Cancel", "Send").forEach { action ->
            robot.waitForDescription("Record voice message").performClick()
            robot.waitForText(action).performClick()
            robot.waitGone("Recording…")
            rule.onAllNodesWithText("Voice note ready").assertCountEquals(0)
        }
        robot.waitForDescription("Record voice message").performClick()
        robot.waitForText("Stop").performClick()
        robot.waitForText("Voice note ready")
        assertEquals(0, robot.server.messages.size)
    }

    @Test
    fun locationSendsTheLastKnownPosition() {
        val robot = AppRobot(rule).signedIn()
        robot.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = robot.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is set on the GPS provider of the LocationManager shadow. The app sends it as a
        // "lat,lon" body, so 48.85 and 2.35 become "48.85,2.35".
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
        })
        robot.openPaidConversation()
        robot.waitForDescription("Attach file or GIF").performClick()
        robot.waitForText("Location").performClick()
        robot.waitFor { robot.server.messages.any { it.type == "location" } }
        assertEquals("48.85,2.35", robot.server.messages.single().body)
    }

    @Test
    fun attachAndCameraStayDisabledWithoutAnAccount() {
        val robot = AppRobot(rule).signedIn()
        // Clearing after sign-in and before launch means openConversation skips waitForAccount,
        // and both buttons stay disabled.
        robot.server.accounts.clear()
        robot.openPaidConversation()
        robot.waitForDescription("Take photo").assertIsNotEnabled()
        robot.waitForDescription("Attach file or GIF").assertIsNotEnabled()
    }
}

/** A recorder stopped before it has captured any audio: a device's stop() throws then. */
@Implements(MediaRecorder::class)
class RecorderWithNoAudioYet : ShadowMediaRecorder() {
    @Implementation
    public override fun stop(): Unit = throw RuntimeException("stop failed.")
}
