/*
 * Checks the background socket and the send worker against StandIns.server, with Ana signed in
 * where needed. WebSocketService must pass new messages to ChatEvents, ping, and reconnect after
 * an outage. It must also keep a single socket and ping chain across restarts and drop everything
 * when destroyed. WebSocketClient must connect, answer a ping and close. SendMessageWorker, built
 * through the app's worker factory, must send, retry a refused send and fail on missing input. The
 * tests advance Robolectric's main looper by hand so the service's timers fire.
 */
package com.midatec.app.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.WebSocketClient
import com.midatec.app.data.remote.dto.LoginRequest
import com.midatec.app.data.repository.ChatRepository
import com.midatec.app.ui.okHttpLogOf
import com.midatec.standin.StandIns
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class RealtimeAndWorkerTest {
    private val server = StandIns.server
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val tokenManager = TokenManager(app)
    private lateinit var tenant: com.midatec.standin.StandInServer.Tenant
    private lateinit var contact: com.midatec.standin.StandInServer.Contact

    @Before
    fun setUp() {
        server.reset()
        tenant = server.addTenant("Acme")
        server.addUser(tenant, "Ana", "ana@acme.test", "pw-ana")
        server.addAccount(tenant, "7", "Support")
        contact = server.addContact(tenant, "+15550200", "Bob")
    }

    private fun signIn() = runBlocking {
        ChatRepository(tokenManager).login(LoginRequest(email = "ana@acme.test", password = "pw-ana")).getOrThrow()
    }

    /** Waits for the condition while the device's clock moves on, so the service's timers run. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 10 s of real time. Each round moves the main looper's clock 200 ms and
        // sleeps 20 ms so socket threads can run; for example, a condition that first holds on the
        // fourth check has seen 600 ms of looper time.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun serviceHandsOnNewMessagesPingsAndReconnects() {
        signIn()
        // startCommand(0, 1) delivers the first start with flags 0 and start id 1; get returns the
        // service so the test can call onDestroy at the end.
        val service = Robolectric.buildService(WebSocketService::class.java).create().startCommand(0, 1).get()
        waitFor { server.openSockets(tenant) == 1 }

        // UNDISPATCHED runs the collector up to its first suspension right here, so it is already
        // waiting on newMessages when the server message is written.
        val event = CoroutineScope(Dispatchers.Unconfined).async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) { ChatEvents.newMessages.first() }
        }
        val message = server.contactWritesIn(contact, "Hi")
        assertEquals(NewMessageEvent(message.id, contact.id), runBlocking { event.await() })

        waitFor { server.pings >= 1 }

        // After a 300 ms outage, the service must reopen exactly one socket on its own once the
        // server is back.
        server.online = false
        Thread.sleep(300)
        server.online = true
        waitFor { server.openSockets(tenant) == 1 }
        service.onDestroy()
    }

    @Test
    fun serviceKeepsOneSocketAndOnePingChainAndStopsWithTheService() {
        signIn()
        val service = Robolectric.buildService(WebSocketService::class.java).create().startCommand(0, 1)
        waitFor { server.openSockets(tenant) == 1 }
        // A second start replaces the open socket.
        service.startCommand(0, 2)
        // Two GET /app/ handshakes show that the second start opened a new socket, and one open
        // socket shows that the old one closed; the request list is read under the server's lock.
        waitFor { synchronized(server) { server.requests.count { it.startsWith("GET /app/") } } == 2 && server.openSockets(tenant) == 1 }
        // The pause lets any late extra socket open before the count is checked again.
        Thread.sleep(300)
        assertEquals(1, server.openSockets(tenant))

        // One ping each 30 s, however often a socket opened.
        val pings = server.pings
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        waitFor { server.pings > pings }
        // The pause after the wait leaves room for a second ping, which would make the count pings
        // + 2.
        Thread.sleep(300)
        assertEquals(pings + 1, server.pings)

        // A reconnect pending when the service goes is dropped with it.
        server.online = false
        Thread.sleep(1_000)
        service.destroy()
        server.online = true
        // Ten seconds of looper time and half a second of real time give any pending reconnect
        // room to fire, yet no socket may open.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        Thread.sleep(500)
        assertEquals(0, server.openSockets(tenant))
    }

    @Test
    fun serviceOpensNoSocketWithoutAToken() {
        // Without a token the service must not touch the server at all: no socket opens and no
        // request is sent.
        tokenManager.clearToken()
        Robolectric.buildService(WebSocketService::class.java).create().startCommand(0, 1)
        Thread.sleep(300)
        assertEquals(0, server.openSockets(tenant))
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun webSocketClientConnectsPingsAndDisconnects() {
        val token = signIn().token
        val received = LinkedBlockingQueue<String>()
        // The listener queues each text frame so the test can wait for the next one with a
        // timeout.
        val client = WebSocketClient(app, token, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                received += text
            }
        })
        val (_, log) = okHttpLogOf {
            client.connect()
            // The server's first frame on a new socket is connection_established.
            assertEquals("""{"event":"connection_established"}""", received.poll(5, TimeUnit.SECONDS))
        }
        assertTrue(log.contains("/app/"))
        // The logged socket URL shows the /app/ path but not the token.
        assertFalse(log.contains(token))
        client.sendPing()
        // The client's ping is answered with a pong frame.
        assertEquals("""{"event":"pong"}""", received.poll(5, TimeUnit.SECONDS))
        client.disconnect()
        waitFor { server.openSockets(tenant) == 0 }
    }

    @Test
    fun workerEnqueuedThroughTheAppFactorySendsTheText() {
        signIn()
        server.setPlanPaid(tenant, true)
        // The factory comes from the app's own Configuration.Provider, so the worker is built as
        // the app builds it; SynchronousExecutor runs the work on the enqueuing thread.
        val factory = (app as Configuration.Provider).workManagerConfiguration.workerFactory
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(factory).setExecutor(SynchronousExecutor()).build()
        )
        val request = OneTimeWorkRequestBuilder<SendMessageWorker>()
            .setInputData(workDataOf("contact_id" to contact.id, "account_id" to 7L, "text" to "From the worker"))
            .build()
        WorkManager.getInstance(app).enqueue(request)
        waitFor { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals("From the worker", server.messages.single().body)
    }

    @Test
    fun workerRetriesAFailedSendAndFailsOnMissingInput() = runBlocking {
        signIn()
        val factory = (app as Configuration.Provider).workManagerConfiguration.workerFactory
        fun worker(vararg input: Pair<String, Any>) = TestListenableWorkerBuilder<SendMessageWorker>(app)
            .setWorkerFactory(factory).setInputData(workDataOf(*input)).build()

        // With the plan unpaid, the send is refused and the worker returns retry; a missing
        // account_id or text gives failure instead.
        assertEquals(ListenableWorker.Result.retry(), worker("contact_id" to contact.id, "account_id" to 7L, "text" to "Hi").doWork())
        assertEquals(ListenableWorker.Result.failure(), worker("contact_id" to contact.id, "text" to "Hi").doWork())
        assertEquals(ListenableWorker.Result.failure(), worker("contact_id" to contact.id, "account_id" to 7L).doWork())
    }
}
