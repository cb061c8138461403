/*
 * Builds the compose rule the UI tests use, plus a robot that seeds one tenant on StandInServer
 * and drives the app through it. appComposeRule wraps an empty compose rule so that each test
 * first registers a global snapshot write observer and flushes pending writes before the wrapped
 * rule runs. AppRobot resets the server when it is built, seeds a tenant, user, account and
 * contact, and offers waits that poll the semantics tree until a node appears or disappears.
 * okHttpLogOf captures OkHttp's log output around a block. A test builds the robot, then may call
 * signedIn and grant, and then launches.
 */
package com.midatec.app.ui

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midatec.app.MainActivity
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.dto.LoginRequest
import com.midatec.app.data.repository.ChatRepository
import com.midatec.standin.StandInServer
import com.midatec.standin.StandIns
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import java.util.concurrent.TimeUnit
import java.util.logging.Handler as LogHandler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Applies snapshot writes made outside compose's coroutines (Handler posts, network callbacks), as
 * compose's GlobalSnapshotManager does on a device; under Robolectric its dispatcher loses the message
 * it posted when the main looper is reset between tests, and then never posts again.
 */
private val applyGlobalWrites by lazy {
    // The lazy delegate registers the observer once per JVM, on its first read in AppComposeRule.
    // The observer posts to the main looper, so writes are applied when Robolectric idles that
    // looper, not at the moment of the write.
    Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
}

/**
 * The UI tests' compose rule. Its default effect dispatcher is unconfined, so effects would resume on
 * the thread that completes them (OkHttp's); this one runs them on the test's main thread, as on a device.
 * Writes left unapplied by the previous test are applied first, or the rule never sees the app idle.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun appComposeRule(): ComposeTestRule = AppComposeRule(createEmptyComposeRule(StandardTestDispatcher()))

/**
 * Every member is delegated to the wrapped rule except apply, so waits, clocks and node lookups
 * behave exactly as the wrapped rule's do.
 */
private class AppComposeRule(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement {
        val inner = rule.apply(base, description)
        return object : Statement() {
            // Reading applyGlobalWrites first registers the observer before any app code runs. The
            // explicit flush then clears writes left by the previous test before the wrapped rule
            // starts checking for idleness.
            override fun evaluate() {
                applyGlobalWrites
                Snapshot.sendApplyNotifications()
                inner.evaluate()
            }
        }
    }
}

/** One team on the stand-in server, and the steps a user takes through the app. */
class AppRobot(private val rule: ComposeTestRule) {
    /**
     * reset runs before the seeding below, so the tenant, user, account and contact are added to a
     * freshly reset server.
     */
    val server: StandInServer = StandIns.server.apply { reset() }
    val tenant = server.addTenant("Acme")
    val user = server.addUser(tenant, "Ana", "ana@acme.test", "pw-ana", "+15550100")
    val account = server.addAccount(tenant, "7", "Support")
    val contact = server.addContact(tenant, "+15550200", "Bob")
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * signedIn and the Inbox tests read the token and the selected account through this instance.
     */
    val tokenManager = TokenManager(app)

    /**
     * Logs in through the app's own repository before launch and blocks the test thread until the
     * server answers. getOrThrow fails the test at once on a failed login, instead of leaving it
     * to time out on a later wait.
     */
    fun signedIn(): AppRobot = apply {
        runBlocking { ChatRepository(tokenManager).login(LoginRequest(email = user.email, password = user.password)).getOrThrow() }
    }

    /**
     * Grants the permissions on the application's Robolectric shadow, so the app's permission
     * checks pass without a dialog.
     */
    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    /**
     * Matches text exactly unless substring is set. On timeout it prints the tree through dump and
     * rethrows the original failure. When several nodes match, the first in tree order is
     * returned.
     */
    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
        runCatching { rule.waitUntil(timeoutMillis) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { dump(); throw it }
        return rule.onAllNodesWithText(text, substring = substring).onFirst()
    }

    /**
     * The same wait keyed on content description, with no tree dump on timeout.
     */
    fun waitForDescription(description: String, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
        rule.waitUntil(timeoutMillis) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithContentDescription(description).onFirst()
    }

    /**
     * Idles the main looper on every poll, so posted work runs before the condition is checked.
     * That includes the apply notifications posted by applyGlobalWrites.
     */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(timeoutMillis) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    /** From the app's start, opens the conversation with the seeded contact once its account has loaded. */
    fun openConversation(): ActivityScenario<MainActivity> = launch().also {
        // The seeded contact was given a name, so the !! holds. The menu description only appears
        // once the conversation screen is showing.
        waitForText(contact.name!!).performClick()
        waitForDescription("Conversation menu")
        // Tests that cleared server.accounts skip this wait, which could never pass because the
        // call button stays disabled.
        if (server.accounts.isNotEmpty()) waitForAccount()
    }

    /** Types into the composer and taps send. */
    fun sendText(text: String) {
        // The composer is matched by its text action and its "Message" text, and onNode below
        // requires exactly one such node.
        waitFor { rule.onAllNodes(hasSetTextAction() and hasText("Message")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
        waitForDescription("Send message").performClick()
    }

    /**
     * Counts only exact text matches, so a node that merely contains the text does not hold the
     * wait.
     */
    fun waitGone(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Waits until the conversation has its WhatsApp account (its account-bound buttons are enabled). */
    fun waitForAccount() = waitFor {
        // The enabled state, not the mere presence of the button, is the signal that the account
        // has loaded.
        rule.onAllNodes(hasContentDescription("WhatsApp call") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the app's timers (polls, pings) run, as time passing on the device. */
    fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * runCatching keeps dump from throwing when no compose root exists; the exception's text is
     * printed instead.
     */
    fun dump() = println(runCatching { rule.onAllNodes(isRoot()).printToString() }.getOrElse { it.toString() })
}

/** The block's result, and what OkHttp's loggers wrote while it ran. */
inline fun <T> okHttpLogOf(block: () -> T): Pair<T, String> {
    // StringBuffer is synchronized, so appends from OkHttp's own threads do not interleave within
    // the buffer.
    val log = StringBuffer()
    val handler = object : LogHandler() {
        override fun publish(record: LogRecord) { log.append(record.message).append('\n') }
        override fun flush() = Unit
        override fun close() = Unit
    }
    // Records logged under OkHttpClient's class name are appended one per line, with only their
    // message and no level or time.
    val logger = Logger.getLogger(OkHttpClient::class.java.name)
    logger.addHandler(handler)
    // The log text is read after block has returned. finally removes the handler even when block
    // throws, so the logger stops feeding this buffer.
    try { return block() to log.toString() } finally { logger.removeHandler(handler) }
}
