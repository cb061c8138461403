/*
 * Holds the chat screens' state: inbox contacts, the open conversation, WhatsApp accounts, send
 * progress, the offline notice and any app update offer, each published as a read-only StateFlow
 * over a private mutable one. Every action launches a coroutine in viewModelScope, builds a new
 * ChatRepository from the token manager, and maps the repository's DTOs into domain Contact and
 * Message objects before publishing them. The selected account id is set by loadInbox or
 * selectWhatsAppAccount and read by the send and forward actions, which stop when it is still
 * null, so the inbox must load accounts first. A load counter keeps only the latest conversation
 * result, and successful sends and deletes reload the conversation.
 */
package com.midatec.app.ui.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.dto.AccountDto
import com.midatec.app.data.remote.dto.AppVersionDto
import com.midatec.app.data.repository.ChatRepository
import com.midatec.app.domain.model.Contact
import com.midatec.app.domain.model.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

/**
 * The token manager is both passed into each ChatRepository and used directly to read the token
 * and to save the chosen account id.
 */
class ChatViewModel(
    private val tokenManager: TokenManager
) : ViewModel() {
    private val _inbox = MutableStateFlow<List<Contact>>(emptyList())
    val inbox: StateFlow<List<Contact>> = _inbox.asStateFlow()

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Null until loadInbox picks an account; sendText, sendMedia, forwardMessages and sendLocation
     * all stop early while it is null.
     */
    private val _accountId = MutableStateFlow<Long?>(null)
    val accountId: StateFlow<Long?> = _accountId.asStateFlow()
    /**
     * Holds only accounts whose id parses as a Long, so every listed account can be matched
     * against accountId.
     */
    private val _accounts = MutableStateFlow<List<AccountDto>>(emptyList())
    val accounts: StateFlow<List<AccountDto>> = _accounts.asStateFlow()


    private val _conversationContact = MutableStateFlow<Contact?>(null)
    val conversationContact: StateFlow<Contact?> = _conversationContact.asStateFlow()

    /**
     * Status text for the last send, such as "Message sent" or an error message; it stays until
     * clearSendMessageState resets it.
     */
    private val _sendMessageState = MutableStateFlow<String?>(null)
    val sendMessageState: StateFlow<String?> = _sendMessageState.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    /**
     * Set to the offline notice when an inbox or conversation load fails and reset to null by the
     * next successful load.
     */
    private val _connectionMessage = MutableStateFlow<String?>(null)
    val connectionMessage: StateFlow<String?> = _connectionMessage.asStateFlow()

    private val _availableUpdate = MutableStateFlow<AppVersionDto?>(null)
    val availableUpdate: StateFlow<AppVersionDto?> = _availableUpdate.asStateFlow()

    /**
     * Publishes the update only when it is marked available and its versionCode is above 12:
     * versionCode 12 is ignored and 13 is shown. A failed request leaves the current value
     * unchanged.
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            val result = ChatRepository(tokenManager).getAppVersion()
            if (result.isSuccess) {
                val update = result.getOrThrow()
                if (update.available && update.versionCode > 12) {
                    _availableUpdate.value = update
                }
            }
        }
    }

    fun dismissUpdate() {
        _availableUpdate.value = null
    }

    /**
     * A plain property rather than a flow, so changing it emits nothing to observers.
     */
    var searchQuery = ""
        private set

    fun onSearchQueryChanged(query: String) {
        searchQuery = query
    }

    /**
     * Pass showLoading = false for background refreshes, as createContact and forwardMessages do,
     * so isLoading is left untouched.
     */
    fun loadInbox(showLoading: Boolean = true) {
        if (showLoading) {
            _isLoading.value = true
        }
        viewModelScope.launch {
            Log.d("ChatViewModel", "Loading inbox...")
            val token = tokenManager.getToken()
            Log.d("ChatViewModel", "Token present: ${token != null}")
            val repository = ChatRepository(tokenManager)
            val result = repository.loadInbox()
            Log.d("ChatViewModel", "Inbox result: $result")
            // On failure the inbox is rebuilt from the repository's cached copy; unreadCount and
            // lastSeenAt are not passed here, so they take Contact's defaults.
            result.exceptionOrNull()?.let { error ->
                _connectionMessage.value =
                    "No internet connection. Showing saved messages."
                // The shown name falls back from displayName to name to phone: with displayName
                // null and name "Ana" it is "Ana", and with both null it is the phone number.
                _inbox.value = repository.cachedInbox().inbox.map { contact ->
                    com.midatec.app.domain.model.Contact(
                        id = contact.id,
                        phone = contact.phone,
                        name = contact.name,
                        displayName = contact.displayName ?: contact.name ?: contact.phone,
                        avatarUrl = contact.avatarUrl,
                        lastMessage = contact.lastMessage?.body,
                        lastMessageType = contact.lastMessage?.messageType,
                        lastMessageAt = contact.lastMessage?.createdAt,
                        isBlocked = contact.isBlocked,
                        optedOut = contact.optedOut
                    )
                }
                Log.e("ChatViewModel", "Inbox failed", error)
            }
            result.onSuccess { response ->
                    _connectionMessage.value = null
                    Log.d("ChatViewModel", "Inbox success: ${response.inbox.size} contacts")
                    _inbox.value = response.inbox.map { contact ->
                        com.midatec.app.domain.model.Contact(
                            id = contact.id,
                            phone = contact.phone,
                            name = contact.name,
                            displayName = contact.displayName ?: contact.name ?: contact.phone,
                            avatarUrl = contact.avatarUrl,
                            lastMessage = contact.lastMessage?.body,
                            lastMessageType = contact.lastMessage?.messageType,
                            lastMessageAt = contact.lastMessage?.createdAt,
                            isBlocked = contact.isBlocked,
                            optedOut = contact.optedOut,
                            unreadCount = contact.unreadCount,
                            lastSeenAt = contact.lastSeenAt
                        )
                    }
                }

            // Accounts are loaded after the inbox whatever the inbox result was; if this call
            // fails, the previous accounts and selection stay as they were.
            repository.loadAccounts().onSuccess { response ->
                val activeAccounts = response.accounts.filter { it.id?.toLongOrNull() != null }
                _accounts.value = activeAccounts
                // Example: the current id 4 is no longer listed and the saved id 7 is, so 7 is
                // chosen; if neither is listed, the first account's id is used, and with no
                // accounts the result is null.
                val savedId = tokenManager.getSelectedWhatsAppAccountId()
                // Keep the current account if still listed, else the saved one, else the first account
                val selectedId = _accountId.value
                    ?.takeIf { selected -> activeAccounts.any { it.id?.toLongOrNull() == selected } }
                    ?: savedId?.takeIf { saved -> activeAccounts.any { it.id?.toLongOrNull() == saved } }
                    ?: activeAccounts.firstOrNull()?.id?.toLongOrNull()
                _accountId.value = selectedId
                // Stores the selection so a later load can fall back to it; a null selection is
                // not saved.
                selectedId?.let { tokenManager.saveSelectedWhatsAppAccountId(it) }
            }
            // The spinner is cleared only after both the inbox and the accounts requests have
            // finished.
            if (showLoading) {
                _isLoading.value = false
            }
        }
    }

    /**
     * Ids that are not among the loaded accounts are ignored, so every call before the first
     * successful account load does nothing.
     */
    fun selectWhatsAppAccount(accountId: Long) {
        if (_accounts.value.any { it.id?.toLongOrNull() == accountId }) {
            _accountId.value = accountId
            tokenManager.saveSelectedWhatsAppAccountId(accountId)
        }
    }


    /** Counts the conversation loads started; only the latest one's result is applied. */
    private var conversationLoads = 0

    /**
     * Each call takes a new number from conversationLoads. Example: opening contact 5 and then
     * contact 7 gives loads 1 and 2; when contact 5's result arrives, the counter is already 2, so
     * that result is dropped.
     */
    fun loadConversation(contactId: Long) {
        val load = ++conversationLoads
        viewModelScope.launch {
            val repository = ChatRepository(tokenManager)
            val result = repository.loadConversation(contactId)
            if (load != conversationLoads) return@launch
            // On failure only the messages come from the cache; conversationContact is not
            // changed, so it still holds the previously loaded contact.
            result.exceptionOrNull()?.let {
                _connectionMessage.value =
                    "No internet connection. Showing saved messages."
                val cached = repository.cachedConversation(contactId).messages
                if (load != conversationLoads) return@launch
                _messages.value = cached.map {
                    com.midatec.app.domain.model.Message(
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
                        createdAt = it.createdAt,
                        readAt = it.readAt
                    )
                }
            }
            result.onSuccess { response ->
                    _connectionMessage.value = null
                    // The header contact is replaced only when the response includes one; its
                    // last-message fields are set to null and unreadCount is not passed.
                    response.contact?.let { contact ->
                        _conversationContact.value =
                            com.midatec.app.domain.model.Contact(
                                id = contact.id,
                                phone = contact.phone,
                                name = contact.name,
                                displayName = contact.displayName ?: contact.name ?: contact.phone,
                                avatarUrl = contact.avatarUrl,
                                lastMessage = null,
                                lastMessageType = null,
                                lastMessageAt = null,
                                isBlocked = contact.isBlocked,
                                optedOut = contact.optedOut,
                                lastSeenAt = contact.lastSeenAt
                            )
                    }
                    _messages.value = response.messages.map { message ->
                        com.midatec.app.domain.model.Message(
                            id = message.id,
                            contactId = message.contactId,
                            direction = message.direction,
                            messageType = message.messageType,
                            status = message.status,
                            body = message.body,
                            wamid = message.wamid,
                            contextWamid = message.contextWamid,
                            mediaUrl = message.mediaUrl,
                            mediaMimeType = message.mediaMimeType,
                            mediaCaption = message.mediaCaption,
                            createdAt = message.createdAt,
                            readAt = message.readAt
                        )
                    }
                    // Sets unreadCount to 0 for the opened contact in the current inbox snapshot;
                    // a later loadInbox replaces this with the server's counts.
                    viewModelScope.launch {
                        // Clear the unread badge of the opened conversation
                        val openedId = response.contact?.id
                        _inbox.value = _inbox.value.map {
                            if (it.id == openedId) it.copy(unreadCount = 0) else it
                        }
                    }
                }
            }
    }

    /**
     * Calls onComplete with (id, null) on success or (null, error text) on failure. loadInbox
     * starts its own coroutine, so onComplete runs before the refreshed inbox arrives.
     */
    fun createContact(phone: String, name: String?, onComplete: (Long?, String?) -> Unit) {
        viewModelScope.launch {
            val repository = ChatRepository(tokenManager)
            val result = repository.createContact(phone, name)
            result.onSuccess { contact ->
                loadInbox(showLoading = false)
                onComplete(contact.id, null)
            }.onFailure { error ->
                onComplete(null, error.message ?: "Unable to create contact")
            }
        }
    }

    /**
     * isSending and the "Sending" text are set before the account check, so without an account the
     * state goes straight to the error text and isSending is reset to false.
     */
    fun sendText(contactId: Long, text: String, contextWamid: String? = null) {
        viewModelScope.launch {
            _isSending.value = true
            _sendMessageState.value = "Sending message…"
            val repository = ChatRepository(tokenManager)
            val selectedAccountId = _accountId.value
                ?: run {
                    _sendMessageState.value = "No WhatsApp account is configured"
                    _isSending.value = false
                    return@launch
                }
            val result = repository.sendText(contactId, selectedAccountId, text, contextWamid)
            result.onSuccess {
                _sendMessageState.value = "Message sent"
                // This reload takes a new load number, so any earlier conversation load that is
                // still running is discarded.
                loadConversation(contactId)
            }.onFailure { error ->
                _sendMessageState.value = error.message ?: "Message could not be sent"
            }
            // Reached after either outcome, so isSending is cleared whether the send succeeded or
            // failed.
            _isSending.value = false
        }
    }

    /**
     * Works like sendText, but passes the multipart media and optional caption to the repository
     * and uses media-specific status texts.
     */
    fun sendMedia(contactId: Long, media: MultipartBody.Part, caption: String? = null) {
        viewModelScope.launch {
            _isSending.value = true
            _sendMessageState.value = "Sending media…"
            val selectedAccountId = _accountId.value ?: run {
                _sendMessageState.value = "No WhatsApp account is configured"
                _isSending.value = false
                return@launch
            }
            val repository = ChatRepository(tokenManager)
            val result = repository.sendMedia(contactId, selectedAccountId, media, caption)
            result.onSuccess {
                _sendMessageState.value = "Media sent"
                loadConversation(contactId)
            }.onFailure { error ->
                _sendMessageState.value = error.message ?: "Media could not be sent"
            }
            _isSending.value = false
        }
    }

    fun clearSendMessageState() {
        _sendMessageState.value = null
    }

    fun forwardMessages(
        sourceContactId: Long,
        targetContactId: Long,
        messageIds: List<Long>,
        onComplete: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // With no selected account, the error text is passed to onComplete and nothing is
            // sent.
            val selectedAccountId = _accountId.value ?: return@launch onComplete("No WhatsApp account is configured")
            val repository = ChatRepository(tokenManager)
            repository.forwardMessages(targetContactId, selectedAccountId, messageIds)
                .onSuccess { count ->
                    loadInbox(showLoading = false)
                    // The count comes from the repository result; for 3 the text is "3 message(s)
                    // forwarded".
                    onComplete("$count message(s) forwarded")
                }
                .onFailure { onComplete(it.message ?: "Messages could not be forwarded") }
        }
    }

    /**
     * On success it reloads contactId's conversation and then reports true; on failure it reports
     * false and changes no state.
     */
    fun deleteMessage(contactId: Long, messageId: Long, onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val repository = ChatRepository(tokenManager)
            repository.deleteMessage(messageId)
                .onSuccess {
                    loadConversation(contactId)
                    onComplete(true)
                }
                .onFailure { onComplete(false) }
        }
    }

    fun sendLocation(contactId: Long, latitude: Double, longitude: Double) {
        viewModelScope.launch {
            // With no selected account it returns without any status text and without reloading.
            val selectedAccountId = _accountId.value ?: return@launch
            ChatRepository(tokenManager).sendLocation(contactId, selectedAccountId, latitude, longitude)
                .onFailure { _sendMessageState.value = it.message ?: "Location could not be sent" }
            // The conversation is reloaded after both success and failure; isSending is never set
            // by this action.
            loadConversation(contactId)
        }
    }

    /**
     * onComplete runs once repository.logout returns, without looking at what it returned.
     */
    fun logout(onComplete: () -> Unit) {
        viewModelScope.launch {
            val repository = ChatRepository(tokenManager)
            repository.logout()
            onComplete()
        }
    }
}
