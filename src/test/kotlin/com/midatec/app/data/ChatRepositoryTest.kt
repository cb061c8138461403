/*
 * Drives ChatRepository against StandIns.server. Every test resets the server and builds tenant
 * Acme with user Ana and account 7, along with a fresh TokenManager and repository. The tests
 * check sign-in, the cache fallback while offline, the unpaid-plan refusal and the no-token case.
 * Setting server.online to false makes requests fail to connect.
 */
package com.midatec.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.dto.LoginRequest
import com.midatec.app.data.repository.ChatRepository
import com.midatec.app.ui.okHttpLogOf
import com.midatec.standin.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatRepositoryTest {
    private val server = StandIns.server
    private lateinit var tokenManager: TokenManager
    private lateinit var repository: ChatRepository
    private lateinit var tenant: com.midatec.standin.StandInServer.Tenant

    @Before
    fun setUp() {
        server.reset()
        tenant = server.addTenant("Acme")
        server.addUser(tenant, "Ana", "ana@acme.test", "pw-ana", "+15550100")
        server.addAccount(tenant, "7", "Support")
        tokenManager = TokenManager(ApplicationProvider.getApplicationContext())
        repository = ChatRepository(tokenManager)
    }

    @After
    fun tearDown() {
        // Puts the server back online even when a test fails while offline, so the next test does
        // not start with requests failing.
        server.online = true
    }

    @Test
    fun signInStoresTokenAndFailuresKeepIt() = runBlocking {
        val (auth, log) = okHttpLogOf { repository.login(LoginRequest(email = "ana@acme.test", password = "pw-ana")).getOrThrow() }
        val user = auth.user
        assertEquals("Ana", user.name)
        val token = tokenManager.getToken()!!
        assertTrue(log.contains("auth/login"))
        // The captured HTTP log may name the login path but never the password or the issued
        // token.
        assertFalse(log.contains("pw-ana") || log.contains(token))
        assertEquals(user.id, repository.getMe().getOrThrow().id)

        // A wrong password by phone, empty credentials and an offline server each fail; the final
        // check shows that none of them replaced or cleared the token saved by the first sign-in.
        val wrong = repository.login(LoginRequest(phone = "+15550100", password = "nope"))
        assertEquals("Invalid email/phone or password", wrong.exceptionOrNull()?.message)
        val missing = repository.login(LoginRequest(email = "", password = ""))
        assertEquals("Invalid email/phone or password", missing.exceptionOrNull()?.message)
        server.online = false
        val down = repository.login(LoginRequest(email = "ana@acme.test", password = "pw-ana"))
        // An offline failure's message starts with Cannot connect to and the server's address.
        assertTrue(down.exceptionOrNull()!!.message!!.startsWith("Cannot connect to https://live-server.example"))
        assertEquals(token, tokenManager.getToken())
    }

    @Test
    fun inboxAndConversationFallBackToTheCacheWhenTheServerIsDown() = runBlocking {
        val contact = server.addContact(tenant, "+15550200", "Bob")
        server.contactWritesIn(contact, "Hello there")
        repository.login(LoginRequest(email = "ana@acme.test", password = "pw-ana")).getOrThrow()

        val inbox = repository.loadInbox().getOrThrow().inbox.single()
        // One inbound message not yet read gives an unread count of 1.
        assertEquals(1, inbox.unreadCount)
        assertEquals("Hello there", inbox.lastMessage?.body)
        assertEquals("Hello there", repository.loadConversation(contact.id).getOrThrow().messages.single().body)

        server.online = false
        assertTrue(repository.loadInbox().isFailure)
        assertTrue(repository.loadConversation(contact.id).isFailure)
        // The cached inbox and conversation still hold what the last successful loads returned,
        // including the contact's name and the inbound direction.
        assertEquals("Hello there", repository.cachedInbox().inbox.single().lastMessage?.body)
        val cached = repository.cachedConversation(contact.id)
        assertEquals("Bob", cached.contact?.name)
        assertEquals("inbound", cached.messages.single().direction)

        // logout empties both caches.
        repository.logout()
        assertTrue(repository.cachedInbox().inbox.isEmpty())
        assertTrue(repository.cachedConversation(contact.id).messages.isEmpty())
    }

    @Test
    fun textIsRefusedWhileThePlanIsUnpaidAndSentOncePaid() = runBlocking {
        val contact = server.addContact(tenant, "+15550300", "Cleo")
        repository.login(LoginRequest(email = "ana@acme.test", password = "pw-ana")).getOrThrow()
        // A new tenant starts with an unpaid plan, so the server answers the send with 402 and
        // stores nothing.
        assertEquals(false, repository.getMe().getOrThrow().tenant?.canSendMessages)

        val refused = repository.sendText(contact.id, 7, "Hi")
        assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("Failed to send message (402)"))
        assertTrue(server.messages.isEmpty())

        server.setPlanPaid(tenant, true)
        // After payment, the returned chatMessageId matches the stored message, and contextWamid
        // reaches the server unchanged.
        val sent = repository.sendText(contact.id, 7, "Hi", contextWamid = "wamid.1").getOrThrow()
        assertEquals(server.messages.single().id, sent.chatMessageId)
        assertEquals("wamid.1", server.messages.single().contextWamid)
    }

    @Test
    fun callsWithoutATokenFailWithoutARequest() = runBlocking {
        tokenManager.clearToken()
        assertEquals("No token", repository.loadInbox().exceptionOrNull()?.message)
        // No request was recorded, so the repository fails before any HTTP call.
        assertNull(server.requests.firstOrNull())
    }
}
