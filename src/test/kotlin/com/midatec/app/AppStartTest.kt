/*
 * Starts the app through AppRobot with one contact's message already on the server and waits for
 * the screen that the stored token should lead to. Without sign-in it expects the login title;
 * after signedIn, it expects the inbox row with Bob and his message. Each case saves a PNG of the
 * window.
 */
package com.midatec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midatec.app.ui.AppRobot
import com.midatec.app.ui.appComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as its user sees it: MidatecApp and MainActivity against the stand-in server, with
 * one team (an agent, a WhatsApp account, a contact who has written in). Each start leaves a picture
 * of what shows in app/target.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val rule = appComposeRule()

    private fun team() = AppRobot(rule).apply { server.contactWritesIn(contact, "Hello from Bob") }

    @Test
    fun withoutATokenTheAppOpensTheLoginScreen() {
        val robot = team()
        val scenario = robot.launch()
        robot.waitForText("Sign in to MidaTec")
        picture(scenario, "start-login.png")
    }

    @Test
    fun withATokenTheAppOpensTheInbox() {
        val robot = team().signedIn()
        val scenario = robot.launch()
        robot.waitForText("Bob")
        robot.waitForText("Hello from Bob")
        picture(scenario, "start-inbox.png")
    }

    /** Draws the activity's window into a bitmap and writes it as a PNG. */
    private fun picture(scenario: ActivityScenario<MainActivity>, name: String) = scenario.onActivity {
        val view = it.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative, so the file lands in target under the test's working directory;
        // PNG is lossless, so the quality value of 100 does not change the output.
        File("target", name).outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }
}
