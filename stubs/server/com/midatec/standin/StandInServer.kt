// Stand-in for the app's own server (its HTTP API under BASE_URL and its realtime WebSocket at
// /app/{key}?...&auth=TOKEN), which can't be had here. In memory, on this machine: users and
// tokens, tenants with their plan, WhatsApp accounts, contacts, messages and media bytes, WhatsApp
// calls and calling permission, team calls and their signals. The driving calls at the bottom act
// for the far side (a contact writes in or rings, a contact or a team mate answers).
// A tenant's plan can't send until a test's own call sets it paid.
package com.midatec.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Headers
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer(private val appKey: String = "midatec-local") {
    class Tenant(val id: Long, val name: String, var canSendMessages: Boolean = false)
    class User(val id: Long, val tenantId: Long, val name: String, val email: String, val phone: String?, val password: String) {
        val pushTokens = mutableListOf<String>()
    }
    class Account(val id: String, val tenantId: Long, val name: String, val phoneNumber: String)
    class Contact(val id: Long, val tenantId: Long, val phone: String, val name: String?, var lastSeenAt: String? = null)
    class Message(
        val id: Long, val tenantId: Long, val contactId: Long, val accountId: String, val direction: String,
        val type: String, var status: String, val body: String?, val contextWamid: String?,
        val media: ByteArray? = null, val mimeType: String? = null, val caption: String? = null,
        var readAt: String? = null, var deleted: Boolean = false,
    ) {
        val wamid = "wamid.$id"
        val createdAt: String = Instant.now().toString()
    }
    class WhatsAppCall(val id: Long, val tenantId: Long, val accountId: String, val contactId: Long, val direction: String) {
        var state = "ringing"
        var offerSdp: String? = null
        var answerSdp: String? = null
        var connectedAt: String? = null
    }
    class TeamCall(val id: Long, val tenantId: Long, val callerId: Long, val calleeId: Long, val callType: String, val offerSdp: String) {
        var state = "ringing"
        var answerSdp: String? = null
        var answeredAt: String? = null
        var endedAt: String? = null
        val createdAt: String = Instant.now().toString()
    }
    class Signal(val id: Long, val callId: Long, val senderId: Long, val type: String, val payload: JsonObject)

    private val gson = Gson()
    private val ids = AtomicLong(100)
    val tenants = mutableListOf<Tenant>()
    val users = mutableListOf<User>()
    val accounts = mutableListOf<Account>()
    val contacts = mutableListOf<Contact>()
    val messages = mutableListOf<Message>()
    val whatsAppCalls = mutableListOf<WhatsAppCall>()
    val teamCalls = mutableListOf<TeamCall>()
    val signals = mutableListOf<Signal>()
    val callPermissions = mutableMapOf<Pair<String, Long>, String>()
    val permissionRequests = mutableListOf<Pair<String, Long>>()
    val requests = mutableListOf<String>()
    var appVersion: JsonObject? = null
    var pings = 0
        private set
    private val tokens = mutableMapOf<String, Long>()
    private val sockets = mutableListOf<Pair<Long, WebSocket>>()
    private var server = MockWebServer()
    private var boundPort = 0
    private var heldConversation: CountDownLatch? = null

    var baseUrl = ""
        private set
    var hostName = ""
        private set
    val port: Int get() = boundPort

    /** Down, the port refuses connections; up again, the same port serves the same data. */
    var online = true
        set(value) {
            if (value == field) return
            field = value
            if (value) {
                server = MockWebServer()
                start(boundPort)
            } else {
                synchronized(this) { sockets.clear() }
                server.shutdown()
            }
        }

    fun start(port: Int = 0): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                var hold: CountDownLatch? = null
                val response = synchronized(this@StandInServer) {
                    requests += "${request.method} ${request.requestUrl?.encodedPath}"
                    if (request.requestUrl?.pathSegments?.getOrNull(1) == "conversations") hold = heldConversation.also { heldConversation = null }
                    runCatching { route(request) }.getOrElse { error(500, it.message ?: "Server error") }
                }
                // A held answer keeps the data as it was when the request came in.
                hold?.await(30, TimeUnit.SECONDS)
                return response
            }
        }
        // A fixed port (one that was free) lets the server come back on it after going down.
        server.start(if (port != 0) port else java.net.ServerSocket(0).use { it.localPort })
        boundPort = server.port
        hostName = server.hostName
        baseUrl = server.url("/").toString()
        return this
    }

    /** Points the app's settings (util/Constants) at this server. */
    fun exportSettings() {
        System.setProperty("midatec.baseUrl", baseUrl)
        System.setProperty("midatec.reverbScheme", "ws")
        System.setProperty("midatec.reverbHost", hostName)
        System.setProperty("midatec.reverbPort", port.toString())
        System.setProperty("midatec.reverbAppKey", appKey)
    }

    fun shutdown() = server.shutdown()

    @Synchronized
    fun reset() {
        listOf(tenants, users, accounts, contacts, messages, whatsAppCalls, teamCalls, signals, permissionRequests, requests).forEach { it.clear() }
        callPermissions.clear(); tokens.clear(); appVersion = null; pings = 0; heldConversation = null
        online = true
        sockets.forEach { it.second.close(1001, "reset") }
        sockets.clear()
    }

    // ---- set-up --------------------------------------------------------------------------------

    @Synchronized fun addTenant(name: String) = Tenant(ids.incrementAndGet(), name).also { tenants += it }

    @Synchronized fun addUser(tenant: Tenant, name: String, email: String, password: String, phone: String? = null) =
        User(ids.incrementAndGet(), tenant.id, name, email, phone, password).also { users += it }

    @Synchronized fun addAccount(tenant: Tenant, id: String, name: String) =
        Account(id, tenant.id, name, "+1555${ids.incrementAndGet()}").also { accounts += it }

    @Synchronized fun addContact(tenant: Tenant, phone: String, name: String?) =
        Contact(ids.incrementAndGet(), tenant.id, phone, name).also { contacts += it }

    /** A test's own call: the tenant's plan is paid (true) or not. */
    @Synchronized fun setPlanPaid(tenant: Tenant, paid: Boolean) {
        tenant.canSendMessages = paid
    }

    /** A test's own call: the next conversation request is answered only once the returned latch is released. */
    @Synchronized fun holdNextConversation() = CountDownLatch(1).also { heldConversation = it }

    @Synchronized fun grantCallPermission(account: Account, contact: Contact) {
        callPermissions[account.id to contact.id] = "granted"
    }

    // ---- driving calls for the far side ---------------------------------------------------------

    /** The contact writes in: an inbound message, pushed as message.new to the tenant's sockets. */
    @Synchronized fun contactWritesIn(contact: Contact, body: String, account: Account? = null): Message {
        val accountId = account?.id ?: accounts.first { it.tenantId == contact.tenantId }.id
        val message = Message(ids.incrementAndGet(), contact.tenantId, contact.id, accountId, "inbound", "text", "received", body, null)
        messages += message
        val event = """{"event":"message.new","data":{"id":${message.id},"contact_id":${contact.id}}}"""
        sockets.filter { it.first == contact.tenantId }.forEach { it.second.send(event) }
        return message
    }

    /** The contact rings the account: an incoming WhatsApp call with an audio offer. */
    @Synchronized fun contactRings(account: Account, contact: Contact) =
        WhatsAppCall(ids.incrementAndGet(), contact.tenantId, account.id, contact.id, "incoming").apply {
            offerSdp = sdp(listOf("audio"))
            whatsAppCalls += this
        }

    /** The contact picks up an outgoing WhatsApp call: an answer with the offer's m-lines. */
    @Synchronized fun contactAnswers(call: WhatsAppCall) {
        call.answerSdp = sdp(mediaKinds(call.offerSdp.orEmpty()))
        call.state = "accepted"
    }

    @Synchronized fun contactHangsUp(call: WhatsAppCall) {
        call.state = "ended"
    }

    /** A team mate calls a user, with an offer for the call type. */
    @Synchronized fun teamMateCalls(caller: User, callee: User, callType: String) =
        TeamCall(ids.incrementAndGet(), caller.tenantId, caller.id, callee.id, callType,
            sdp(if (callType == "video") listOf("audio", "video") else listOf("audio"))).also { teamCalls += it }

    /** The callee answers a team call: the answer and one ICE candidate as a signal. */
    @Synchronized fun teamMateAnswers(call: TeamCall) {
        call.answerSdp = sdp(mediaKinds(call.offerSdp))
        call.state = "answered"
        call.answeredAt = Instant.now().toString()
        signals += Signal(ids.incrementAndGet(), call.id, call.calleeId, "ice-candidate", JsonObject().apply {
            addProperty("candidate", "candidate:9 1 udp 2122260223 127.0.0.1 9999 typ host")
            addProperty("sdpMid", "0")
            addProperty("sdpMLineIndex", 0)
        })
    }

    @Synchronized fun teamMateEnds(call: TeamCall) {
        call.state = "ended"
        call.endedAt = Instant.now().toString()
    }

    // ---- routing -------------------------------------------------------------------------------

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val method = request.method!!
        if (path.firstOrNull() == "app") return socket(path, url.queryParameter("auth"))
        when {
            method == "GET" && path == listOf("app-version") ->
                return appVersion?.let { ok(it) } ?: error(404, "No version published")
            method == "POST" && path == listOf("auth", "login") -> return login(json(request))
            method == "GET" && path == listOf("mobile", "chat-bridge") ->
                return if (url.queryParameter("token") in tokens) MockResponse().setBody("<html><title>Chat</title><body>chat</body></html>")
                else error(401, "Unauthenticated.")
        }
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?.let { id -> users.first { it.id == id } } ?: return error(401, "Unauthenticated.")
        val tenant = tenants.first { it.id == user.tenantId }
        return when (path.firstOrNull()) {
            "auth" -> auth(method, path, request, user, tenant)
            "whatsapp" -> whatsApp(method, path.drop(1), request, tenant)
            "calls" -> teamCall(method, path.drop(1), request, user)
            else -> error(404, "Not found")
        }
    }

    private fun login(body: JsonObject): MockResponse {
        val email = body.str("email")
        val phone = body.str("phone")
        val password = body.str("password")
        if ((email.isNullOrBlank() && phone.isNullOrBlank()) || password.isNullOrBlank()) {
            return error(422, "The email or phone and the password are required.")
        }
        val user = users.firstOrNull { (email != null && it.email == email || phone != null && it.phone == phone) && it.password == password }
            ?: return error(401, "These credentials do not match our records.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return ok(mapOf("token" to token, "user" to userJson(user)))
    }

    private fun auth(method: String, path: List<String>, request: RecordedRequest, user: User, tenant: Tenant) = when (path.getOrNull(1)) {
        "me" -> ok(mapOf("user" to userJson(user)))
        "logout" -> {
            tokens.remove(request.getHeader("Authorization")!!.removePrefix("Bearer "))
            ok(mapOf("message" to "Logged out"))
        }
        "fcm-token" -> json(request).str("fcm_token")?.let { user.pushTokens += it; ok(mapOf("message" to "Saved")) }
            ?: error(422, "fcm_token is required.")
        else -> error(404, "Not found")
    }

    private fun whatsApp(method: String, path: List<String>, request: RecordedRequest, tenant: Tenant): MockResponse {
        val url = request.requestUrl!!
        val perPage = url.queryParameter("per_page")?.toIntOrNull() ?: 50
        return when {
            path == listOf("accounts") -> ok(mapOf("accounts" to accounts.filter { it.tenantId == tenant.id }.map {
                mapOf("id" to it.id, "name" to it.name, "display_name" to it.name, "phone_number" to it.phoneNumber, "waba_id" to "waba-${it.id}")
            }))
            path == listOf("inbox") -> ok(mapOf("inbox" to contacts.filter { it.tenantId == tenant.id }
                .sortedByDescending { c -> visible(c.id).lastOrNull()?.id ?: 0L }.take(perPage).map { contactJson(it) }))
            path.firstOrNull() == "conversations" -> {
                val contact = contactOf(tenant, path[1].toLong()) ?: return error(404, "Contact not found")
                ok(mapOf("contact" to contactJson(contact), "messages" to visible(contact.id).takeLast(perPage).map { messageJson(it) }))
            }
            path == listOf("contacts") && method == "POST" -> {
                val body = json(request)
                val phone = body.str("phone")?.trim()
                if (phone.isNullOrEmpty()) return error(422, "The phone field is required.")
                val contact = contacts.firstOrNull { it.tenantId == tenant.id && it.phone == phone }
                    ?: addContact(tenant, phone, body.str("name"))
                ok(mapOf("contact" to contactJson(contact)), 201)
            }
            path == listOf("text") -> send(tenant, json(request)) { account, contact, body ->
                val text = body.str("body")
                if (text.isNullOrBlank()) null
                else Message(ids.incrementAndGet(), tenant.id, contact.id, account.id, "outbound", "text", "sent", text, body.str("context_wamid"))
            }
            path == listOf("location") -> send(tenant, json(request)) { account, contact, body ->
                Message(ids.incrementAndGet(), tenant.id, contact.id, account.id, "outbound", "location", "sent",
                    "${body.get("latitude").asDouble},${body.get("longitude").asDouble}", null)
            }
            path == listOf("media") && method == "POST" -> media(request, tenant)
            path.firstOrNull() == "media" -> {
                val message = messages.firstOrNull { it.id == path[1].toLong() && it.tenantId == tenant.id && it.media != null }
                    ?: return error(404, "Media not found")
                MockResponse().setHeader("Content-Type", message.mimeType ?: "application/octet-stream").setBody(Buffer().write(message.media!!))
            }
            path == listOf("messages", "forward") -> {
                val body = json(request)
                if (!tenant.canSendMessages) return planExpired()
                val target = contactOf(tenant, body.get("target_contact_id").asLong) ?: return error(404, "Contact not found")
                val account = accountOf(tenant, body.get("whatsapp_account_id").asString) ?: return error(422, "Unknown WhatsApp account.")
                val sources = body.getAsJsonArray("message_ids").map { id -> messages.firstOrNull { it.id == id.asLong && it.tenantId == tenant.id } }
                if (sources.any { it == null }) return error(404, "Message not found")
                sources.filterNotNull().forEach {
                    messages += Message(ids.incrementAndGet(), tenant.id, target.id, account.id, "outbound", it.type, "sent", it.body, null, it.media, it.mimeType, it.caption)
                }
                ok(mapOf("success" to true, "status" to "forwarded"))
            }
            path.firstOrNull() == "messages" -> {
                val message = messages.firstOrNull { it.id == path[1].toLong() && it.tenantId == tenant.id && !it.deleted }
                    ?: return error(404, "Message not found")
                when {
                    method == "DELETE" -> { message.deleted = true; ok(mapOf("success" to true)) }
                    path.getOrNull(2) == "read" -> { message.readAt = message.readAt ?: Instant.now().toString(); ok(mapOf("success" to true)) }
                    else -> error(404, "Not found")
                }
            }
            path.firstOrNull() == "calls" -> whatsAppCall(method, path.drop(1), request, tenant)
            else -> error(404, "Not found")
        }
    }

    private fun send(tenant: Tenant, body: JsonObject, build: (Account, Contact, JsonObject) -> Message?): MockResponse {
        if (!tenant.canSendMessages) return planExpired()
        val account = accountOf(tenant, body.str("whatsapp_account_id")) ?: return error(422, "Unknown WhatsApp account.")
        val contact = contactOf(tenant, body.get("contact_id")?.asLong ?: -1) ?: return error(404, "Contact not found")
        val message = build(account, contact, body) ?: return error(422, "The message is empty.")
        messages += message
        return ok(mapOf("success" to true, "status" to message.status, "chat_message_id" to message.id))
    }

    private fun media(request: RecordedRequest, tenant: Tenant): MockResponse {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
            ?: return error(422, "A multipart body is expected.")
        val fields = mutableMapOf<String, String>()
        var file: Triple<ByteArray, String?, String?>? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = disposition.substringAfter("name=\"").substringBefore('"')
                val bytes = part.body.readByteArray()
                if ("filename=" in disposition) {
                    file = Triple(bytes, part.headers["Content-Type"], disposition.substringAfter("filename=\"").substringBefore('"'))
                } else fields[name] = String(bytes)
            }
        }
        val upload = file ?: return error(422, "The media file is required.")
        return send(tenant, JsonObject().apply { fields.forEach { (k, v) -> addProperty(k, v) } }) { account, contact, _ ->
            val mime = upload.second ?: "application/octet-stream"
            val type = when {
                mime.startsWith("image/") -> "image"
                mime.startsWith("video/") -> "video"
                mime.startsWith("audio/") -> "audio"
                else -> "document"
            }
            Message(ids.incrementAndGet(), tenant.id, contact.id, account.id, "outbound", type, "sent", upload.third, null, upload.first, mime, fields["caption"])
        }
    }

    private fun whatsAppCall(method: String, path: List<String>, request: RecordedRequest, tenant: Tenant): MockResponse {
        when {
            path == listOf("permission-request") -> {
                val body = json(request)
                val account = accountOf(tenant, body.str("whatsapp_account_id")) ?: return error(422, "Unknown WhatsApp account.")
                val contact = contactOf(tenant, body.get("contact_id").asLong) ?: return error(404, "Contact not found")
                permissionRequests += account.id to contact.id
                callPermissions.putIfAbsent(account.id to contact.id, "requested")
                return ok(mapOf("success" to true))
            }
            path.firstOrNull() == "permission" -> {
                val status = callPermissions[path[1] to path[2].toLong()] ?: "not_requested"
                return ok(mapOf("permission" to mapOf("status" to status)))
            }
            path.isEmpty() && method == "POST" -> {
                val body = json(request)
                val account = accountOf(tenant, body.str("whatsapp_account_id")) ?: return error(422, "Unknown WhatsApp account.")
                val contact = contactOf(tenant, body.get("contact_id").asLong) ?: return error(404, "Contact not found")
                if (callPermissions[account.id to contact.id] != "granted") return error(403, "The contact has not allowed calls.")
                val offer = body.str("offer_sdp")
                if (offer == null || mediaKinds(offer).isEmpty()) return error(422, "A valid offer SDP is required.")
                val call = WhatsAppCall(ids.incrementAndGet(), tenant.id, account.id, contact.id, "outgoing").apply { offerSdp = offer }
                whatsAppCalls += call
                return ok(mapOf("call" to callJson(call)), 201)
            }
            path == listOf("active") -> return ok(mapOf("calls" to whatsAppCalls
                .filter { it.tenantId == tenant.id && it.state !in setOf("ended", "rejected", "terminated", "failed") }.map { callJson(it) }))
        }
        val call = whatsAppCalls.firstOrNull { it.id == path.firstOrNull()?.toLongOrNull() && it.tenantId == tenant.id }
            ?: return error(404, "Call not found")
        when (path.getOrNull(1)) {
            null -> Unit
            "answer" -> {
                val answer = json(request).str("answer_sdp")
                if (call.direction != "incoming" || call.state != "ringing") return error(409, "The call can't be answered now.")
                if (answer == null || mediaKinds(answer) != mediaKinds(call.offerSdp.orEmpty())) return error(422, "The answer doesn't match the offer.")
                call.answerSdp = answer
                call.state = "pre_accepted"
            }
            "connected" -> {
                if (call.state in setOf("ended", "rejected", "terminated")) return error(409, "The call has ended.")
                call.state = "connected"
                call.connectedAt = call.connectedAt ?: Instant.now().toString()
            }
            "reject" -> call.state = "rejected"
            "terminate" -> call.state = "terminated"
            else -> return error(404, "Not found")
        }
        return ok(mapOf("call" to callJson(call)))
    }

    private fun teamCall(method: String, path: List<String>, request: RecordedRequest, user: User): MockResponse {
        when {
            path == listOf("users") -> return ok(mapOf("users" to users.filter { it.tenantId == user.tenantId && it.id != user.id }.map {
                mapOf("id" to it.id, "name" to it.name, "avatar_url" to null, "is_online" to tokens.containsValue(it.id))
            }))
            path == listOf("incoming") -> return ok(mapOf("calls" to teamCalls.filter { it.calleeId == user.id && it.state == "ringing" }.map { teamCallJson(it) }))
            path.isEmpty() && method == "POST" -> {
                val body = json(request)
                val callee = users.firstOrNull { it.id == body.get("recipient_id")?.asLong && it.tenantId == user.tenantId }
                    ?: return error(404, "Team mate not found")
                val offer = body.str("offer_sdp")
                if (offer == null || mediaKinds(offer).isEmpty()) return error(422, "A valid offer SDP is required.")
                val call = TeamCall(ids.incrementAndGet(), user.tenantId, user.id, callee.id, body.str("call_type") ?: "audio", offer)
                teamCalls += call
                return ok(mapOf("call" to teamCallJson(call)), 201)
            }
        }
        val call = teamCalls.firstOrNull { it.id == path.firstOrNull()?.toLongOrNull() && (it.callerId == user.id || it.calleeId == user.id) }
            ?: return error(404, "Call not found")
        when (path.getOrNull(1)) {
            null -> {
                val after = request.requestUrl!!.queryParameter("after_signal_id")?.toLongOrNull() ?: 0
                val list = signals.filter { it.callId == call.id && it.senderId != user.id && it.id > after }.map {
                    mapOf("id" to it.id, "type" to it.type, "payload" to it.payload, "sender_id" to it.senderId, "created_at" to null)
                }
                return ok(mapOf("call" to teamCallJson(call), "signals" to list))
            }
            "answer" -> {
                val answer = json(request).str("answer_sdp")
                if (call.calleeId != user.id || call.state != "ringing") return error(409, "The call can't be answered now.")
                if (answer == null || mediaKinds(answer) != mediaKinds(call.offerSdp)) return error(422, "The answer doesn't match the offer.")
                call.answerSdp = answer
                call.state = "answered"
                call.answeredAt = Instant.now().toString()
            }
            "reject" -> { call.state = "rejected"; call.endedAt = Instant.now().toString() }
            "end" -> { call.state = "ended"; call.endedAt = Instant.now().toString() }
            "signals" -> {
                val body = json(request)
                signals += Signal(ids.incrementAndGet(), call.id, user.id, body.str("type") ?: return error(422, "type is required."),
                    body.getAsJsonObject("payload") ?: JsonObject())
                return ok(mapOf("success" to true))
            }
            else -> return error(404, "Not found")
        }
        return ok(mapOf("call" to teamCallJson(call)))
    }

    private fun socket(path: List<String>, token: String?): MockResponse {
        val userId = tokens[token]
        if (path.getOrNull(1) != appKey || userId == null) return error(401, "Unauthenticated.")
        val tenantId = users.first { it.id == userId }.tenantId
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@StandInServer) { sockets += tenantId to webSocket }
                webSocket.send("""{"event":"connection_established"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (runCatching { JsonParser.parseString(text).asJsonObject.str("type") }.getOrNull() == "ping") {
                    synchronized(this@StandInServer) { pings++ }
                    webSocket.send("""{"event":"pong"}""")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@StandInServer) { sockets.removeAll { it.second == webSocket } }
                webSocket.close(1000, null)
            }
        })
    }

    /** How many realtime sockets are open for a tenant. */
    @Synchronized fun openSockets(tenant: Tenant) = sockets.count { it.first == tenant.id }

    // ---- JSON ----------------------------------------------------------------------------------

    private fun visible(contactId: Long) = messages.filter { it.contactId == contactId && !it.deleted }.sortedBy { it.id }

    private fun contactOf(tenant: Tenant, id: Long) = contacts.firstOrNull { it.id == id && it.tenantId == tenant.id }

    private fun accountOf(tenant: Tenant, id: String?) = accounts.firstOrNull { it.id == id && it.tenantId == tenant.id }

    private fun userJson(user: User): Map<String, Any?> {
        val tenant = tenants.first { it.id == user.tenantId }
        return mapOf("id" to user.id, "name" to user.name, "email" to user.email, "phone" to user.phone, "role" to "agent",
            "tenant" to mapOf("id" to tenant.id, "name" to tenant.name, "slug" to tenant.name.lowercase().replace(' ', '-'),
                "subscription_status" to if (tenant.canSendMessages) "active" else "expired",
                "can_send_messages" to tenant.canSendMessages, "renewal_url" to "${baseUrl}billing/renew?tenant=${tenant.id}"))
    }

    private fun contactJson(contact: Contact): Map<String, Any?> {
        val last = visible(contact.id).lastOrNull()
        return mapOf("id" to contact.id, "phone" to contact.phone, "name" to contact.name, "display_name" to contact.name,
            "avatar_url" to null, "is_blocked" to false, "last_seen_at" to contact.lastSeenAt,
            "unread_count" to visible(contact.id).count { it.direction == "inbound" && it.readAt == null },
            "last_message" to last?.let { mapOf("id" to it.id, "body" to it.body, "message_type" to it.type, "created_at" to it.createdAt) })
    }

    private fun messageJson(message: Message) = mapOf(
        "id" to message.id, "contact_id" to message.contactId, "direction" to message.direction, "message_type" to message.type,
        "status" to message.status, "body" to message.body, "wamid" to message.wamid, "context_wamid" to message.contextWamid,
        "media_url" to message.media?.let { "${baseUrl}whatsapp/media/${message.id}" }, "media_mime_type" to message.mimeType,
        "media_caption" to message.caption, "read_at" to message.readAt, "created_at" to message.createdAt,
    )

    private fun callJson(call: WhatsAppCall): Map<String, Any?> {
        val contact = contacts.first { it.id == call.contactId }
        return mapOf("id" to call.id, "direction" to call.direction, "state" to call.state, "remote_phone" to contact.phone,
            "contact_id" to contact.id, "contact_name" to contact.name, "whatsapp_account_id" to call.accountId.toLongOrNull(),
            "offer_sdp" to call.offerSdp, "answer_sdp" to call.answerSdp, "connected_at" to call.connectedAt)
    }

    private fun teamCallJson(call: TeamCall) = mapOf(
        "id" to call.id, "caller_id" to call.callerId, "callee_id" to call.calleeId,
        "caller_name" to users.first { it.id == call.callerId }.name, "callee_name" to users.first { it.id == call.calleeId }.name,
        "call_type" to call.callType, "state" to call.state, "offer_sdp" to call.offerSdp, "answer_sdp" to call.answerSdp,
        "created_at" to call.createdAt, "answered_at" to call.answeredAt, "ended_at" to call.endedAt,
    )

    private fun json(request: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject }.getOrElse { JsonObject() }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun ok(body: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(code: Int, message: String) = ok(mapOf("message" to message), code)

    private fun planExpired() = error(402, "Your plan has expired. Renew to send WhatsApp messages.")

    companion object {
        fun mediaKinds(sdp: String): List<String> =
            sdp.lines().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }

        /** SDP text with one m-line for each media kind, as the far side's client writes it. */
        fun sdp(kinds: List<String>): String = buildString {
            append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            kinds.forEachIndexed { index, kind ->
                append("m=$kind 9 UDP/TLS/RTP/SAVPF ${if (kind == "video") 96 else 111}\r\nc=IN IP4 0.0.0.0\r\na=mid:$index\r\na=sendrecv\r\n")
            }
            append("a=candidate:9 1 udp 2122260223 127.0.0.1 9999 typ host\r\n")
        }

        /** Runs the stand-in on its own (port: first argument or -Dstandin.port), with one team, for a manual start. */
        @JvmStatic
        fun main(args: Array<String>) {
            val running = StandInServer().start((args.firstOrNull() ?: System.getProperty("standin.port"))?.toInt() ?: 0)
            val tenant = running.addTenant("Demo team")
            running.addUser(tenant, "Demo agent", "agent@example.test", "secret", "+15550001")
            running.addAccount(tenant, "1", "Support line")
            println("Stand-in server at ${running.baseUrl} (sign in as agent@example.test / secret)")
            Thread.currentThread().join()
        }
    }
}
