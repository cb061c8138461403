/*
 * Tests two ChatViewModel rules without the UI: how the WhatsApp account is chosen, and when an
 * app update is offered. Setup resets the shared server, adds a tenant and a user, and signs in
 * through ChatRepository, so the view models run with a stored token. settle then pumps the main
 * looper until asynchronous results land.
 */
package com.midatec.app.ui.chat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.dto.LoginRequest
import com.midatec.app.data.repository.ChatRepository
import com.midatec.standin.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ChatViewModelRulesTest {
    private val server = StandIns.server
    private val tokenManager = TokenManager(ApplicationProvider.getApplicationContext())
    private lateinit var tenant: com.midatec.standin.StandInServer.Tenant

    @Before
    fun setUp() {
        server.reset()
        tenant = server.addTenant("Acme")
        server.addUser(tenant, "Ana", "ana@acme.test", "pw-ana")
        runBlocking { ChatRepository(tokenManager).login(LoginRequest(email = "ana@acme.test", password = "pw-ana")).getOrThrow() }
    }

    /**
     * Polls for up to 10 s, draining the main looper and sleeping 20 ms between checks. It throws
     * "timed out" once the limit passes.
     */
    private fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun accountIsTheCurrentThenTheSavedThenTheFirstNumericOne() {
        server.addAccount(tenant, "abc", "Not numeric")
        val first = server.addAccount(tenant, "7", "Support")
        server.addAccount(tenant, "9", "Sales")
        tokenManager.saveSelectedWhatsAppAccountId(9)

        val viewModel = ChatViewModel(tokenManager)
        viewModel.loadInbox()
        settle { viewModel.accountId.value == 9L }
        // The non-numeric account "abc" is left out of the list. The saved id 9 wins over the
        // first numeric one, 7.
        assertEquals(listOf("7", "9"), viewModel.accounts.value.map { it.id })

        // 42 matches no listed account, so the selection stays at 9.
        viewModel.selectWhatsAppAccount(42)
        assertEquals(9L, viewModel.accountId.value)
        viewModel.selectWhatsAppAccount(7)
        // After 7 is chosen, the saved id is overwritten with 9. Reloading must keep the current 7
        // and write it back to the store.
        tokenManager.saveSelectedWhatsAppAccountId(9)
        viewModel.loadInbox()
        settle { viewModel.isLoading.value.not() && tokenManager.getSelectedWhatsAppAccountId() == 7L }
        assertEquals(7L, viewModel.accountId.value)

        // With account 7 removed and a saved 5 that matches nothing, a fresh view model falls back
        // to the first numeric account left, 9.
        server.accounts.remove(first)
        tokenManager.saveSelectedWhatsAppAccountId(5)
        val fresh = ChatViewModel(tokenManager)
        fresh.loadInbox()
        settle { fresh.accountId.value != null }
        assertEquals(9L, fresh.accountId.value)
    }

    @Test
    fun updateIsOfferedOnlyWhenAvailableAndAboveVersionTwelve() {
        fun offer(code: Int, available: Boolean): String? {
            server.appVersion = JsonObject().apply {
                addProperty("version", "v$code")
                addProperty("version_code", code)
                addProperty("download_url", "https://downloads.example/$code.apk")
                addProperty("available", available)
            }
            val viewModel = ChatViewModel(tokenManager)
            val before = server.requests.count { it == "GET /app-version" }
            viewModel.checkForUpdate()
            settle { server.requests.count { it == "GET /app-version" } > before }
            // The request count only proves the call was sent. The pause and looper drain let the
            // response reach availableUpdate.
            Thread.sleep(200)
            ShadowLooper.idleMainLooper()
            return viewModel.availableUpdate.value?.version
        }
        // An update is offered only when it is available and version_code is above 12. 13 with
        // true gives v13, while 12 with true and 14 with false both give null.
        assertEquals("v13", offer(13, true))
        assertNull(offer(12, true))
        assertNull(offer(14, false))
    }
}
