/*
 * Shows the inbox: a searchable contact list fed by ChatViewModel, an app bar menu, a new-chat
 * button, an update prompt, a settings dialog for picking the WhatsApp account, and an embedded
 * web chat. On first composition it loads the inbox, checks for an update and starts
 * WebSocketService, and a contact id handed in from a notification opens that conversation. Dialog
 * visibility lives in saveable flags, while the view model's flows drive the list, the loading bar
 * and the connection banner. ContactAvatar, contactStatus and loadAuthorizedBitmap are shared with
 * the conversation screen.
 */
package com.midatec.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.domain.model.Contact
import com.midatec.app.service.WebSocketService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Menu labels held as top-level composable lambdas, created once when the file is loaded rather
 * than on each composition.
 */
internal val refreshMenuText: @Composable () -> Unit = { Text("Refresh") }
internal val teamCallsMenuText: @Composable () -> Unit = { Text("Team calls") }
internal val settingsMenuText: @Composable () -> Unit = { Text("Settings") }
internal val logOutMenuText: @Composable () -> Unit = { Text("Log out") }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    navController: NavController,
    tokenManager: TokenManager,
    initialContactId: Long,
    initialMessageId: Long,
) {
    val context = LocalContext.current
    // viewModel() returns the ChatViewModel of the current ViewModelStoreOwner, building it with
    // this token manager only the first time.
    val viewModel = viewModel { ChatViewModel(tokenManager) }
    val inbox by viewModel.inbox.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val connectionMessage by viewModel.connectionMessage.collectAsState()
    val availableUpdate by viewModel.availableUpdate.collectAsState()
    // menuExpanded uses plain remember, so an open menu closes on rotation, while the dialog flags
    // below are saveable and come back open.
    val menuExpanded = remember { mutableStateOf(false) }
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val showWebChat = rememberSaveable { mutableStateOf(false) }
    val showNewMessage = rememberSaveable { mutableStateOf(false) }
    // The field starts from the view model's stored query, so coming back to the inbox keeps the
    // last filter.
    val searchQuery = rememberSaveable { mutableStateOf(viewModel.searchQuery) }
    // Saved across recreation, so rotation or process restore does not push the notification's
    // conversation a second time.
    val initialOpened = rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        viewModel.loadInbox()
        viewModel.checkForUpdate()
        // The realtime socket runs while signed in; the service opens nothing without a token.
        context.startService(Intent(context, WebSocketService::class.java))
    }
    // A notification's conversation opens once, not again when the user comes back to the inbox.
    LaunchedEffect(initialContactId) {
        // A contact id of zero or below means no conversation was requested. The flag is set
        // before navigating; for contact 42 and message 7 the route is
        // "conversation/42?messageId=7".
        if (initialContactId > 0 && !initialOpened.value) {
            initialOpened.value = true
            navController.navigate("conversation/$initialContactId?messageId=$initialMessageId")
        }
    }

    // While open, the web chat replaces the whole inbox: the early return skips the scaffold and
    // every dialog, and Back closes the web chat instead of leaving the screen.
    if (showWebChat.value) {
        BackHandler { showWebChat.value = false }
        WebChatScreen(tokenManager, navController)
        return
    }

    // The filter is recomputed from the full inbox on each recomposition; a query of only spaces
    // counts as empty and shows every contact.
    val query = searchQuery.value.trim()
    val contacts = if (query.isEmpty()) inbox else inbox.filter {
        // A contact matches when any of its non-null fields contains the query, ignoring case; the
        // query "ann" matches a display name "Joanne" as well as a last message "Annual report".
        listOfNotNull(it.displayName, it.name, it.phone, it.lastMessage).any { field -> field.contains(query, ignoreCase = true) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("MidaTec") },
                actions = { ChatTopBarActions(menuExpanded, showSettings, viewModel, navController) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = remember(showNewMessage) { ShowNewMessageClick(showNewMessage) }) {
                Icon(Icons.Default.Add, contentDescription = "New chat")
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Each edit updates the saved local query through SearchQueryChange and also reports
            // the new text to the view model, so both hold the same value.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = remember(searchQuery) { SearchQueryChange(searchQuery) }.let { change -> { change(it); viewModel.onSearchQueryChanged(it) } },
                placeholder = { Text("Search") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            )
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The banner is shown only while the view model holds a non-null connection message.
            connectionMessage?.let {
                Text(it, color = Color(0xFFB42318), modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Each row gets a key from ItemKeyAt with ContactIdSelector over the filtered
                // list, so rows keep their own state when filtering removes or reorders contacts.
                items(
                    count = contacts.size,
                    key = ItemKeyAt(ContactIdSelector, contacts),
                    contentType = ItemContentTypeAt(NullContentType, contacts),
                ) { index ->
                    ContactRow(contacts[index], tokenManager, ContactConversationClick(navController, contacts[index]))
                }
            }
        }
    }

    // The dialog stays as long as availableUpdate is non-null; both "Later" and dismissing call
    // dismissUpdate, while Download leaves the dialog open.
    availableUpdate?.let { update ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = { Text("Update available") },
            text = { Text("Version ${update.version} is available.") },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        // Hands the download link to any app that handles ACTION_VIEW; when no app
                        // can, the exception is caught and a toast is shown instead.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "Could not open the download link.", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Download") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissUpdate) { Text("Later") } },
        )
    }

    if (showNewMessage.value) NewChatDialog(viewModel, navController, onClose = { showNewMessage.value = false })

    // Accounts and the chosen account id are collected only while the settings dialog is shown.
    if (showSettings.value) {
        val accounts by viewModel.accounts.collectAsState()
        val accountId by viewModel.accountId.collectAsState()
        AlertDialog(
            onDismissRequest = { showSettings.value = false },
            title = { Text("Settings") },
            text = {
                Column {
                    Text("WhatsApp account", fontWeight = FontWeight.SemiBold)
                    accounts.forEach { account ->
                        val id = account.id.toLongOrNull() ?: return@forEach
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable { viewModel.selectWhatsAppAccount(id) },
                        ) {
                            // The whole row and the radio button both select the same account; the
                            // radio is checked when the stored id equals this account's id.
                            RadioButton(selected = accountId == id, onClick = { viewModel.selectWhatsAppAccount(id) })
                            Text(account.displayName ?: account.name ?: account.phoneNumber)
                        }
                    }
                    // Closing settings and then setting the web chat flag lets the early return
                    // above take over on the next composition.
                    TextButton(onClick = { showSettings.value = false; showWebChat.value = true }) { Text("Open web chat") }
                }
            },
            confirmButton = { TextButton(onClick = { showSettings.value = false }) { Text("Close") } },
        )
    }
}

/**
 * Collects a phone and an optional name, with a blank name sent as null, and asks the view model
 * to create the contact. On success the dialog closes and opens the new contact's conversation
 * without a focused message; on failure it shows the returned message and stays open.
 */
@Composable
private fun NewChatDialog(viewModel: ChatViewModel, navController: NavController, onClose: () -> Unit) {
    val phone = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    // The error uses plain remember, so it clears on rotation while the typed phone and name are
    // kept.
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("New chat") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Phone") }, singleLine = true)
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Name (optional)") }, singleLine = true)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = {
                viewModel.createContact(phone.value.trim(), name.value.trim().ifEmpty { null }) { id, message ->
                    if (id != null) {
                        // Closes the dialog first, then navigates to the new conversation.
                        onClose()
                        navController.navigate("conversation/$id")
                    } else error.value = message
                }
            }) { Text("Start chat") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

/**
 * One inbox row: avatar, name or phone, a one-line preview and an unread badge; the click action
 * comes from the caller.
 */
@Composable
private fun ContactRow(contact: Contact, tokenManager: TokenManager, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // The token is read from TokenManager each time the row is composed.
        ContactAvatar(contact.avatarUrl, tokenManager.getToken().orEmpty(), contact.displayName)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(contact.displayName ?: contact.phone, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The preview falls back to the message type in brackets, so a null lastMessage with
            // type "image" reads "[image]", and to nothing when both are null.
            Text(
                contact.lastMessage ?: contact.lastMessageType?.let { "[$it]" } ?: "",
                color = TextMutedColor(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The badge is drawn only for a positive unread count.
        if (contact.unreadCount > 0) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(24.dp).clip(CircleShape).background(Color(0xFF25D366)),
            ) {
                Text("${contact.unreadCount}", color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** A round avatar: the picture at avatarUrl (fetched with the bearer token), else the name's initial. */
@Composable
internal fun ContactAvatar(avatarUrl: String?, authToken: String, name: String?) {
    // produceState starts from null and restarts the fetch whenever the URL or the token changes,
    // so the initial shows until a picture arrives and stays when the fetch fails.
    val picture by produceState<ImageBitmap?>(null, avatarUrl, authToken) {
        value = avatarUrl?.let { loadAuthorizedBitmap(it, authToken) }
    }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFF128C7E)),
    ) {
        // Falls back to the first character of the name in upper case, or "?" when the name is
        // null or empty.
        picture?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
            ?: Text(name?.firstOrNull()?.uppercase() ?: "?", color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Replaces the T with a space and keeps the first 16 characters, so "YYYY-MM-DDThh:mm:ss" becomes
 * "Last seen YYYY-MM-DD hh:mm"; a null time gives the contact info hint.
 */
internal fun contactStatus(lastSeenAt: String?): String =
    lastSeenAt?.let { "Last seen ${it.replace('T', ' ').take(16)}" } ?: "Tap for contact info"

@Composable
internal fun TextMutedColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * One OkHttpClient for all media, created on first use, so every image fetch shares its connection
 * pool.
 */
private val mediaClient by lazy { OkHttpClient() }

/** Fetches an image with the bearer token; null when it can't be had. */
internal suspend fun loadAuthorizedBitmap(url: String, authToken: String?): ImageBitmap? = withContext(Dispatchers.IO) {
    // Any failure, from a malformed URL to a network error, ends as null through getOrNull.
    runCatching {
        // The Authorization header is added only when a token is passed.
        val request = Request.Builder().url(url).apply { authToken?.let { header("Authorization", "Bearer $it") } }.build()
        mediaClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // The whole body is read into memory and decoded; bytes that are not an image decode
            // to null.
            response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }.getOrNull()
}
