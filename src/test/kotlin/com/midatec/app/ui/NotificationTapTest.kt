/*
 * Checks how MainActivity handles launch intents that carry notification extras. The cases are a
 * cold start with contact_id, message_id and notification_id, a new intent whose contact_id
 * arrives as a string, and a call_id that opens an incoming team call. Each test signs in through
 * AppRobot, seeds data on robot.server, launches or re-delivers an intent, and waits for screen
 * text. The first test also reads the system notification list through Robolectric's shadow.
 */
package com.midatec.app.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.midatec.app.MainActivity
import com.midatec.app.service.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationTapTest {
    @get:Rule
    val rule = appComposeRule()

    @Test
    fun coldStartOpensTheConversationOnTheMessageAndCancelsTheNotification() {
        val robot = AppRobot(rule).signedIn()
        // Forty messages make the target one of many. messages[2] is the third one, "Message
        // number 3", and the launch must scroll to it and show it.
        val messages = (1..40).map { robot.server.contactWritesIn(robot.contact, "Message number $it") }
        val manager = robot.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationChannels.ensureChatChannel(robot.app)
        // Posts notification 7 on the chat channel, which is created just before. The launch can
        // then prove that the same id passed as notification_id cancels it.
        manager.notify(7, Notification.Builder(robot.app, NotificationChannels.CHAT_CHANNEL_ID).setSmallIcon(android.R.drawable.ic_dialog_info).build())

        robot.launch(
            Intent(robot.app, MainActivity::class.java)
                .putExtra("contact_id", robot.contact.id)
                .putExtra("message_id", messages[2].id)
                .putExtra("notification_id", 7)
        )
        robot.waitForText("Message number 3").assertIsDisplayed()
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun newIntentWithAStringContactIdOpensThatConversation() {
        val robot = AppRobot(rule).signedIn()
        val other = robot.server.addContact(robot.tenant, "+15550999", "Dana")
        robot.server.contactWritesIn(other, "Dana writes")
        val scenario = robot.launch()
        robot.waitForText("Dana")
        scenario.onActivity { activity ->
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                activity, Intent(activity, MainActivity::class.java).putExtra("contact_id", other.id.toString())
            )
        }
        robot.waitForText("Dana writes")
        // Recreating the activity must keep the conversation that the new intent chose, so the
        // same message text is awaited again.
        scenario.onActivity { it.recreate() }
        robot.waitForText("Dana writes")
    }

    @Test
    fun callIdOpensTheIncomingTeamCall() {
        val robot = AppRobot(rule).signedIn()
        val mate = robot.server.addUser(robot.tenant, "Carl", "carl@acme.test", "pw-carl")
        val call = robot.server.teamMateCalls(mate, robot.user, "audio")
        robot.launch(Intent(robot.app, MainActivity::class.java).putExtra("call_id", call.id))
        robot.waitForText("Carl")
        robot.waitForText("Answer")
    }
}
