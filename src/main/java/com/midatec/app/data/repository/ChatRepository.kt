/*
 * Connects the app to its login and messaging HTTP APIs and to a local Room cache of contacts and
 * messages. Each network method reads the saved token, sends it as a Bearer header, calls the API,
 * and turns status codes and exceptions into a Result instead of throwing. loadInbox and
 * loadConversation write what they fetch into the cache. cachedInbox and cachedConversation
 * rebuild the same response types from that cache, so a screen can show stored data before a
 * network load or without one. login saves the token that most later calls need, and logout clears
 * both the token and the cache.
 */
package com.midatec.app.data.repository

import androidx.room.Room
import com.midatec.app.data.local.MidatecDatabase
import com.midatec.app.data.local.entity.ChatMessageEntity
import com.midatec.app.data.local.entity.ContactEntity
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.RetrofitInstance
import com.midatec.app.data.remote.dto.AccountsResponse
import com.midatec.app.data.remote.dto.AppVersionDto
import com.midatec.app.data.remote.dto.AuthResponse
import com.midatec.app.data.remote.dto.ContactDto
import com.midatec.app.data.remote.dto.ConversationResponse
import com.midatec.app.data.remote.dto.CreateContactRequest
import com.midatec.app.data.remote.dto.FcmTokenRequest
import com.midatec.app.data.remote.dto.ForwardMessagesRequest
import com.midatec.app.data.remote.dto.InboxResponse
import com.midatec.app.data.remote.dto.LoginRequest
import com.midatec.app.data.remote.dto.MessageDto
import com.midatec.app.data.remote.dto.SendLocationRequest
import com.midatec.app.data.remote.dto.SendResponse
import com.midatec.app.data.remote.dto.SendTextRequest
import com.midatec.app.data.remote.dto.UserDto
import java.net.ConnectException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps no per-instance data apart from two lazy API handles. The database is held in the
 * companion, so creating many repositories opens the cache file only once for a given context.
 */
class ChatRepository(private val tokenManager: TokenManager) {
    /**
     * Each handle is looked up from RetrofitInstance on its first use, so a repository that only
     * reads the cache never touches it.
     */
    private val authApi by lazy { RetrofitInstance.authApi }
    private val whatsappApi by lazy { RetrofitInstance.whatsappApi }

    /**
     * Built on first use, so no database file is opened until a cache read or write happens. All
     * cached data lives in the "midatec_cache" database, opened once for the process: repositories
     * are made per operation, and several open instances of one file lock each other out.
     */
    private val database: MidatecDatabase
        get() = synchronized(ChatRepository) {
            // The shared instance is reused only while the token manager's appContext is the same
            // object, compared by identity. A different context builds a new database and replaces
            // both companion fields, all inside one lock so that two threads cannot build at once.
            sharedDatabase?.takeIf { databaseContext === tokenManager.appContext } ?: Room.databaseBuilder(
                tokenManager.appContext,
                MidatecDatabase::class.java,
                "midatec_cache"
            ).build().also {
                sharedDatabase = it
                databaseContext = tokenManager.appContext
            }
        }

    /**
     * These fields are shared by every ChatRepository and are read or written only inside the
     * synchronized getter above.
     */
    private companion object {
        var sharedDatabase: MidatecDatabase? = null
        var databaseContext: Any? = null
    }

    /**
     * A result counts as a success only when the status is 2xx and the body is non-null. A 2xx
     * reply with an empty body becomes a failure. This call sends no token, so it works before
     * login.
     */
    suspend fun getAppVersion(): Result<AppVersionDto> {
        return try {
            val response = authApi.getAppVersion()
            if (response.isSuccessful) response.body()?.let { Result.success(it) }
                ?: Result.failure(Exception("Update information was empty"))
            else Result.failure(Exception("Update check failed (${response.code()})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * first() takes the list the DAO emits first and then stops collecting, so the result is a
     * snapshot and does not update.
     */
    suspend fun cachedInbox(): InboxResponse {
        val contacts = database.contactDao().getAllContacts().first()
        // Every cached contact gets a non-null lastMessage object built from its three cached
        // columns. The id and the other unnamed fields are null because the cache does not keep
        // them.
        return InboxResponse(
            inbox = contacts.map {
                ContactDto(
                    id = it.id,
                    phone = it.phone,
                    name = it.name,
                    displayName = it.displayName,
                    avatarUrl = it.avatarUrl,
                    null,
                    null,
                    null,
                    null,
                    isBlocked = it.isBlocked,
                    optedOut = it.optedOut,
                    lastMessage = ContactDto.LastMessageDto(
                        null,
                        body = it.lastMessageBody,
                        messageType = it.lastMessageType,
                        createdAt = it.lastMessageAt
                    ),
                    null
                )
            }
        )
    }

    /**
     * The messages and the contact are read separately. A contact id with no cached row gives a
     * null contact, while any cached messages for that id are still returned.
     */
    suspend fun cachedConversation(contactId: Long): ConversationResponse {
        val messages = database.chatMessageDao().getMessagesForContact(contactId).first()
        val contact = database.contactDao().getContactById(contactId)
        return ConversationResponse(
            contact = contact?.let {
                ContactDto(
                    id = it.id,
                    phone = it.phone,
                    name = it.name,
                    displayName = it.displayName,
                    avatarUrl = it.avatarUrl,
                    null,
                    null,
                    null,
                    null,
                    isBlocked = it.isBlocked,
                    optedOut = it.optedOut,
                    null,
                    null
                )
            },
            messages = messages.map {
                MessageDto(
                    id = it.id,
                    contactId = it.contactId,
                    direction = it.direction,
                    messageType = it.messageType,
                    status = it.status,
                    body = it.body,
                    wamid = it.wamid,
                    contextWamid = it.contextWamid,
                    mediaUrl = it.mediaUrl,
                    mediaMimeType = it.mediaMimeType,
                    mediaCaption = it.mediaCaption,
                    createdAt = it.createdAt
                )
            }
        )
    }

    /**
     * The token is saved only after a 2xx reply with a non-null body. Every error path leaves the
     * stored token unchanged.
     */
    suspend fun login(request: LoginRequest): Result<AuthResponse> {
        return try {
            val response = authApi.login(request)
            if (!response.isSuccessful) {
                // Reading errorBody consumes it, so it is read once here and cut to 300 characters
                // for the message.
                val detail = response.errorBody()?.string()?.take(300)
                return Result.failure(
                    Exception(
                        when (response.code()) {
                            // 401 and 422 share one message, so the user cannot tell which of the
                            // two the server returned.
                            401, 422 -> "Invalid email/phone or password"
                            404 -> "Login API was not found on the live server"
                            else -> "Login failed (${response.code()})${detail?.let { ": $it" } ?: ""}"
                        }
                    )
                )
            }
            val body = response.body() ?: return Result.failure(Exception("Login response was empty"))
            tokenManager.saveToken(body.token)
            Result.success(body)
        } catch (e: SocketTimeoutException) {
            Result.failure(Exception("The live server did not respond. Check https://live-server.example hosting and try again."))
        } catch (e: ConnectException) {
            Result.failure(Exception("Cannot connect to https://live-server.example. Check the live server and internet connection."))
        } catch (e: SSLException) {
            Result.failure(Exception("Secure HTTPS connection failed for https://live-server.example."))
        } catch (e: Exception) {
            // A network error with no message still gives the user a readable text.
            Result.failure(Exception(e.message ?: "Unable to reach the login service"))
        }
    }

    /**
     * Builds the Authorization header value, for example a token of abc gives "Bearer abc".
     */
    private fun auth(token: String) = "Bearer $token"

    suspend fun logout() {
        // The server logout runs first, while the token still exists to authenticate it.
        // runCatching discards any error from it.
        tokenManager.token?.let {
            runCatching { authApi.logout(auth(it)) }
        }
        // Runs whether or not the remote logout succeeded.
        // The cache goes too, so the next account on this device never sees this one's chats.
        tokenManager.clearToken()
        // Room does not allow clearAllTables on the main thread, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { database.clearAllTables() }
    }

    /**
     * A null body on a 2xx reply throws at the !!, and the catch turns that into a failure. The
     * error message does not include the status code.
     */
    suspend fun getMe(): Result<UserDto> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = authApi.me(auth(token))
            if (response.isSuccessful) Result.success(response.body()!!.user)
            else Result.failure(Exception("Failed to fetch user"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends the push-messaging token to the server so that this account gets notifications. It
     * needs a saved login token first.
     */
    suspend fun updateFcmToken(fcmToken: String): Result<Unit> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = authApi.updateFcmToken(auth(token), FcmTokenRequest(fcmToken))
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("Failed to update FCM token (${response.code()})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only the first 50 inbox entries are requested. Contacts beyond that are neither returned nor
     * cached.
     */
    suspend fun loadInbox(): Result<InboxResponse> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.getInbox(auth(token), perPage = 50)
            if (response.isSuccessful) {
                val data = response.body()!!
                // Persist to Room cache
                val dao = database.contactDao()
                // insertContacts runs only after a successful reply. A failed load leaves the
                // cache exactly as it was. tenantId is always stored as 0 from this path.
                dao.insertContacts(data.inbox.map {
                    ContactEntity(
                        id = it.id,
                        tenantId = 0L,
                        phone = it.phone,
                        name = it.name,
                        displayName = it.displayName,
                        avatarUrl = it.avatarUrl,
                        lastMessageBody = it.lastMessage?.body,
                        lastMessageType = it.lastMessage?.messageType,
                        lastMessageAt = it.lastMessage?.createdAt,
                        isBlocked = it.isBlocked,
                        optedOut = it.optedOut
                    )
                })
                Result.success(data)
            } else {
                Result.failure(Exception("Failed to load inbox (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * This also requests only 50 messages per call. The cache gains those messages, and messages
     * stored earlier for the contact are not removed here.
     */
    suspend fun loadConversation(contactId: Long): Result<ConversationResponse> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.getConversation(auth(token), contactId, perPage = 50)
            if (response.isSuccessful) {
                val data = response.body()!!
                // Persist messages to Room
                val dao = database.chatMessageDao()
                // Columns that MessageDto does not map are written as 0 or null. A null createdAt
                // is stored as an empty string in both createdAt and updatedAt, and updatedAt
                // always copies createdAt.
                dao.insertMessages(data.messages.map {
                    ChatMessageEntity(
                        id = it.id,
                        0L,
                        contactId = it.contactId,
                        0L,
                        null,
                        null,
                        wamid = it.wamid,
                        contextWamid = it.contextWamid,
                        direction = it.direction,
                        messageType = it.messageType,
                        status = it.status,
                        body = it.body,
                        mediaUrl = it.mediaUrl,
                        mediaMimeType = it.mediaMimeType,
                        mediaCaption = it.mediaCaption,
                        null,
                        null,
                        null,
                        readAt = it.readAt,
                        null,
                        null,
                        null,
                        createdAt = it.createdAt ?: "",
                        updatedAt = it.createdAt ?: ""
                    )
                })
                Result.success(data)
            } else {
                Result.failure(Exception("Failed to load conversation (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Unlike the inbox and conversation loads, the accounts reply is not written to the cache.
     */
    suspend fun loadAccounts(): Result<AccountsResponse> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.getAccounts(auth(token))
            if (response.isSuccessful) Result.success(response.body()!!)
            else Result.failure(Exception("Failed to load WhatsApp accounts (${response.code()})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the contact object from the server reply. The new contact is not written to the
     * cache, so it appears there only after a later loadInbox.
     */
    suspend fun createContact(phone: String, name: String?): Result<ContactDto> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.createContact(auth(token), CreateContactRequest(phone, name))
            if (response.isSuccessful) Result.success(response.body()!!.contact)
            else Result.failure(Exception("Failed to create contact (${response.code()})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendText(
        contactId: Long,
        accountId: Long,
        text: String,
        contextWamid: String? = null
    ): Result<SendResponse> {
        // The accountId chooses which sending account the message goes out from. contextWamid,
        // when given, links the new message to the one it replies to.
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.sendText(
                auth(token),
                SendTextRequest(accountId, contactId, text, contextWamid)
            )
            if (response.isSuccessful) Result.success(response.body()!!)
            else {
                // The error body is kept up to 1000 characters so that server validation text
                // reaches the user. For example, a 422 with body "bad" gives "Failed to send
                // message (422): bad".
                val detail = response.errorBody()?.string()?.take(1000)
                Result.failure(Exception("Failed to send message (${response.code()})${detail?.let { ": $it" } ?: ""}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendMedia(
        contactId: Long,
        accountId: Long,
        media: MultipartBody.Part,
        caption: String? = null
    ): Result<SendResponse> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            // The multipart form carries the ids as plain text parts built from their decimal
            // strings. The caption part is null when no caption is given.
            val response = whatsappApi.sendMedia(
                auth(token),
                media,
                accountId.toString().toRequestBody(),
                contactId.toString().toRequestBody(),
                caption?.toRequestBody()
            )
            if (response.isSuccessful) Result.success(response.body()!!)
            else {
                val detail = response.errorBody()?.string()?.take(1000)
                Result.failure(Exception("Failed to send media (${response.code()})${detail?.let { ": $it" } ?: ""}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendLocation(
        contactId: Long,
        accountId: Long,
        latitude: Double,
        longitude: Double
    ): Result<SendResponse> {
        // The latitude and longitude are passed to the server as they are, with no range check
        // here.
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.sendLocation(
                auth(token),
                SendLocationRequest(accountId, contactId, latitude, longitude)
            )
            if (response.isSuccessful) Result.success(response.body()!!)
            else Result.failure(Exception("Failed to send location (${response.code()})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The error message has no status code, unlike most other calls.
     */
    suspend fun markMessageAsRead(messageId: Long): Result<Unit> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.markMessageAsRead(auth(token), messageId)
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("Failed to mark message as read"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Deleting works only on the server. Any cached copy of the message stays in the local
     * database until the cache is cleared.
     */
    suspend fun deleteMessage(messageId: Long): Result<Unit> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.deleteMessage(auth(token), messageId)
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("Failed to delete message (${response.code()})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun forwardMessages(
        targetContactId: Long,
        accountId: Long,
        messageIds: List<Long>
    ): Result<Int> {
        val token = tokenManager.token ?: return Result.failure(Exception("No token"))
        return try {
            val response = whatsappApi.forwardMessages(
                auth(token),
                ForwardMessagesRequest(accountId, targetContactId, messageIds)
            )
            // The count returned is the number of ids requested, not a number read from the
            // server. For example, ids [5, 9, 12] give success(3) on any 2xx reply.
            if (response.isSuccessful) Result.success(messageIds.size)
            else Result.failure(Exception("Failed to forward messages (${response.code()}): ${response.errorBody()?.string()?.take(500)}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
