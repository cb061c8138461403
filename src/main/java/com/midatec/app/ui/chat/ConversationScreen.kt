/*
 * Shows one conversation: it loads the contact's messages and the inbox through ChatViewModel,
 * lists messages with quotes, media, translations and swipe-to-reply, and hosts the composer for
 * text, files, photos, location and voice notes. Several effects keep it current: new-message
 * events from ChatEvents, a plan check through ChatRepository.getMe that gates the composer, read
 * receipts for shown inbound messages, and an optional translation pass. UI state sits in plain
 * remember holders handed to small action objects, so it lasts while the screen is composed but is
 * not saved across recreation. Activity-result launchers tie the picker, camera, microphone and
 * location to the pending attachments, the recorder and sendLocation.
 */
package com.midatec.app.ui.chat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.repository.ChatRepository
import com.midatec.app.domain.model.Message
import com.midatec.app.service.ChatEvents
import com.midatec.stubs.translate.Translator
import java.io.File
import kotlin.math.roundToInt

/** A row of the message list. */
internal sealed class ConversationItem {
    /**
     * LazyColumn uses key to keep each row's state, so it must be unique and stable within the
     * list.
     */
    abstract val key: Any

    data class Single(val message: Message) : ConversationItem() {
        /**
         * Keyed by message id, so two entries with the same id would clash in the list.
         */
        override val key: Any get() = message.id
    }
}

/**
 * Code and name pairs for the language picker; the code is what Translator.translate receives.
 */
private val translationLanguages = listOf("en" to "English", "fr" to "French", "es" to "Spanish", "ar" to "Arabic", "de" to "German")

/**
 * The lint suppression covers getLastKnownLocation, which the location callback calls only after
 * the permission is reported granted.
 */
@SuppressLint("MissingPermission")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(
    contactId: Long,
    navController: NavController,
    tokenManager: TokenManager,
    focusedMessageId: Long?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // viewModel() returns the ChatViewModel of the current ViewModelStoreOwner, building it with
    // this token manager only the first time.
    val viewModel = viewModel { ChatViewModel(tokenManager) }
    val messages by viewModel.messages.collectAsState()
    // contact and accountId stay State objects rather than delegated values, because helpers such
    // as ContactHeader and sendComposerMessage read them later.
    val contact = viewModel.conversationContact.collectAsState()
    val accountId = viewModel.accountId.collectAsState()
    val inbox by viewModel.inbox.collectAsState()
    val isSending by viewModel.isSending.collectAsState()
    val sendMessageState by viewModel.sendMessageState.collectAsState()
    val connectionMessage by viewModel.connectionMessage.collectAsState()
    // Read once when the screen is first composed; a token saved afterwards is not seen until the
    // screen is composed anew.
    val authToken = remember { mutableStateOf(tokenManager.getToken().orEmpty()) }
    // A main-looper Handler lets callbacks from network threads post upload progress to UI state.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    val text = remember { mutableStateOf("") }
    val replyMessage = remember { mutableStateOf<Message?>(null) }
    val pendingAttachments = remember { mutableStateOf<List<PendingAttachment>>(emptyList()) }
    val uploadProgress = remember { mutableStateOf<Map<String, UploadProgress>>(emptyMap()) }
    val showAttachMenu = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val voiceFile = remember { mutableStateOf<File?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    // recordingStopped and recordingStartedAt are set by startRecording and reset by the stop,
    // send and cancel actions that receive them.
    val recordingStopped = remember { mutableStateOf(false) }
    val recordingStartedAt = remember { mutableStateOf<Long?>(null) }
    // Selection is by message id; while the set is non-empty, taps toggle selection and the delete
    // and forward buttons show.
    val selectedMessageIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Hidden ids only filter what this screen draws; the view model's message list keeps them.
    val hiddenMessageIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val highlightedMessageId = remember { mutableStateOf<Long?>(null) }
    val selectedMessage = remember { mutableStateOf<Message?>(null) }
    val imageViewerState = remember { mutableStateOf(false) }
    val videoViewerState = remember { mutableStateOf(false) }
    val showConversationMenu = remember { mutableStateOf(false) }
    val showContactInfo = remember { mutableStateOf(false) }
    val showForwardPicker = remember { mutableStateOf(false) }
    val showLanguagePicker = remember { mutableStateOf(false) }
    val translationEnabled = remember { mutableStateOf(false) }
    val targetLanguage = remember { mutableStateOf("en") }
    val translations = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    val translationError = remember { mutableStateOf<String?>(null) }
    // Increasing this counter re-runs the plan check effect below.
    val subscriptionRefresh = remember { mutableStateOf(0) }
    // null while the check runs or after it fails, then true or false from the server's answer;
    // any value other than true replaces the composer with the plan row.
    val canSendMessages = remember { mutableStateOf<Boolean?>(null) }
    val subscriptionCheckError = remember { mutableStateOf<String?>(null) }
    // Stays empty when the server gives no renewal link.
    val renewalUrl = remember { mutableStateOf("") }

    // Picked URIs are copied into the cache one by one; those that fail to stage are dropped and
    // the rest appended to the pending list.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pendingAttachments.value = pendingAttachments.value + uris.mapNotNull { stageAttachment(context, it) }
    }
    // TakePicturePreview returns a small bitmap, or null when cancelled; only a bitmap is saved
    // and staged as a JPEG.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { pendingAttachments.value = pendingAttachments.value + savePhoto(context, it) }
    }
    // The preview capture starts only after the camera permission is granted.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePicture.launch(null)
        else Toast.makeText(context, "Camera permission is required to take a photo.", Toast.LENGTH_SHORT).show()
    }
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording(context, recorder, voiceFile, isRecording, recordingStopped, recordingStartedAt)
        else Toast.makeText(context, "Microphone permission is required for voice notes.", Toast.LENGTH_SHORT).show()
    }
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = if (granted) {
            // GPS is tried before network and only cached fixes are used, so a device without a
            // recent fix gets the "not available yet" toast rather than waiting for one.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        } else null
        if (location != null) viewModel.sendLocation(contactId, location.latitude, location.longitude)
        else Toast.makeText(context, if (granted) "Location is not available yet." else "Location permission is required.", Toast.LENGTH_SHORT).show()
    }

    // showLoading = false refreshes the inbox without the loading indicator; the forward picker
    // lists its contacts.
    LaunchedEffect(contactId) {
        viewModel.loadInbox(showLoading = false)
        viewModel.loadConversation(contactId)
    }
    // Collects new-message events for as long as this contact is shown, restarting with the new id
    // when contactId changes.
    LaunchedEffect(contactId) { ChatEvents.newMessages.collect(NewMessageCollector(contactId, viewModel)) }
    // Both values are reset before asking, so the plan row replaces the composer while the check
    // runs.
    LaunchedEffect(subscriptionRefresh.value) {
        canSendMessages.value = null
        subscriptionCheckError.value = null
        // A fresh ChatRepository is built for each check.
        ChatRepository(tokenManager).getMe()
            .onSuccess { user ->
                renewalUrl.value = user.tenant?.renewalUrl.orEmpty()
                // A user with no tenant, or a tenant without the flag, is allowed to send.
                canSendMessages.value = user.tenant?.canSendMessages ?: true
            }
            .onFailure { subscriptionCheckError.value = it.message ?: "The plan could not be checked." }
    }
    // Incoming messages not read yet are reported read once they are shown.
    LaunchedEffect(messages) {
        // Runs again for every new messages list, so each inbound message without readAt is
        // reported again on every change until the list brings it back with readAt set.
        val repository = ChatRepository(tokenManager)
        messages.filter { it.direction == "inbound" && it.readAt == null }.forEach { repository.markMessageAsRead(it.id) }
    }
    // The last send's outcome stays shown until the next send; it is cleared on leaving.
    DisposableEffect(viewModel) { onDispose { viewModel.clearSendMessageState() } }
    // Re-runs when translation is toggled, the language changes or the messages change, and then
    // translates every non-blank body again.
    LaunchedEffect(translationEnabled.value, targetLanguage.value, messages) {
        if (!translationEnabled.value) return@LaunchedEffect
        // The map is replaced only after every body is translated, so a single failure keeps the
        // old translations and stores the error text instead.
        runCatching {
            translations.value = messages.filter { !it.body.isNullOrBlank() }
                .associate { it.id to Translator.translate(it.body!!, targetLanguage.value) }
            translationError.value = null
        }.onFailure { translationError.value = it.message ?: "Translation failed." }
    }
    // Keyed on the selected message, so selecting the same message again does not reopen a closed
    // viewer; a message that is neither an image nor a video with a URL sets both flags false.
    LaunchedEffect(selectedMessage.value) {
        val message = selectedMessage.value ?: return@LaunchedEffect
        imageViewerState.value = message.messageType == "image" && message.mediaUrl != null
        videoViewerState.value = message.messageType == "video" && message.mediaUrl != null
    }

    // Hidden messages are removed before building items, so list indexes refer to the visible list
    // only.
    val visibleMessages = messages.filter { it.id !in hiddenMessageIds.value }
    val displayItems = visibleMessages.map { ConversationItem.Single(it) }
    // Rebuilt on every recomposition from the current items, list state and highlight holder;
    // MessageRow also gets it for quote taps.
    val scrollToQuoted = ScrollToQuotedMessage(displayItems, scope, listState, highlightedMessageId)
    // Once the focused message has been scrolled to, later size changes do nothing while that
    // message stays visible; with no focus target every size change jumps to the last item.
    val focusDone = remember { mutableStateOf(false) }
    // Keyed on the item count, so changes that keep the count, such as a status update, never
    // scroll.
    LaunchedEffect(displayItems.size) {
        if (displayItems.isEmpty()) return@LaunchedEffect
        val focused = focusedMessageId?.let { id -> visibleMessages.firstOrNull { it.id == id } }
        if (focused != null && !focusDone.value) {
            focusDone.value = true
            scrollToQuoted(focused)
        } else if (focused == null) listState.scrollToItem(displayItems.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF075E54)),
                navigationIcon = { BackButton(navController)() },
                title = { ContactHeader(showContactInfo, contact, authToken, selectedMessageIds)() },
                actions = {
                    if (selectedMessageIds.value.isNotEmpty()) {
                        // Delete and forward appear only while at least one message is selected.
                        IconButton(onClick = DeleteSelectedMessages(selectedMessageIds, viewModel, contactId, hiddenMessageIds)) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete selected", tint = Color.White)
                        }
                        IconButton(onClick = ShowForwardPickerOnClick(showForwardPicker)) {
                            Icon(Icons.Default.Share, contentDescription = "Forward selected", tint = Color.White)
                        }
                    }
                    IconButton(
                        onClick = { navController.navigate("whatsapp-call/$contactId?accountId=${accountId.value ?: -1}") },
                        enabled = accountId.value != null,
                    ) {
                        // The button is enabled only with an account id, so the -1 fallback in its
                        // route is not reached from a tap.
                        Icon(Icons.Default.Call, contentDescription = "WhatsApp call", tint = Color.White)
                    }
                    IconButton(onClick = { showConversationMenu.value = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Conversation menu", tint = Color.White)
                    }
                    DropdownMenu(expanded = showConversationMenu.value, onDismissRequest = ConversationMenuCloseLambda(showConversationMenu)) {
                        DropdownMenuItem(text = { Text("Reload") }, onClick = LoadConversationLambda(viewModel, contactId, showConversationMenu))
                        DropdownMenuItem(text = { Text("Hide visible messages") }, onClick = HideVisibleMessagesLambda(visibleMessages, hiddenMessageIds, showConversationMenu))
                        DropdownMenuItem(text = { Text("Contact info") }, onClick = {
                            ConversationMenuCloseLambda(showConversationMenu)()
                            ShowContactInfoOnClick(showContactInfo)()
                        })
                        DropdownMenuItem(text = { Text("Translate to…") }, onClick = {
                            ConversationMenuCloseLambda(showConversationMenu)()
                            ShowLanguagePickerAction(showLanguagePicker)()
                        })
                        // The label and action follow translationEnabled: when on,
                        // ClearTranslationAction gets the flag, the translations and the error
                        // holder; when off, translation is enabled with the current language.
                        DropdownMenuItem(
                            text = { Text(if (translationEnabled.value) "Translation off" else "Translation on") },
                            onClick = {
                                ConversationMenuCloseLambda(showConversationMenu)()
                                if (translationEnabled.value) ClearTranslationAction(translationEnabled, translations, translationError)()
                                else EnableTranslationAction(translationEnabled)()
                            },
                        )
                        DropdownMenuItem(text = { Text("Block contact") }, onClick = BlockContactToastLambda(context, showConversationMenu))
                        DropdownMenuItem(text = { Text("Report contact") }, onClick = ReportSubmittedToastLambda(context, showConversationMenu))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            connectionMessage?.let { Text(it, color = Color(0xFFB42318), modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) }
            translationError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp)) }
            // The suppression covers the casts of the key selector and the key adapter to the
            // function types items expects.
            @Suppress("UNCHECKED_CAST")
            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Quotes are found by matching contextWamid against all loaded messages, hidden
                // ones included; a quoted message that is not loaded shows no quote box.
                items(
                    count = displayItems.size,
                    key = ItemKeyAdapter(ConversationItemKeySelector as (Any?) -> Any?, displayItems) as (Int) -> Any,
                    contentType = ItemContentTypeAdapter(DefaultItemKey, displayItems),
                ) { index ->
                    when (val item = displayItems[index]) {
                        is ConversationItem.Single -> MessageRow(
                            item = item,
                            quoted = item.message.contextWamid?.let { wamid -> messages.firstOrNull { it.wamid == wamid } },
                            translation = translations.value[item.message.id],
                            authToken = authToken.value,
                            selectedMessageIds = selectedMessageIds,
                            selectedMessage = selectedMessage,
                            highlighted = highlightedMessageId.value == item.message.id,
                            onQuoteClick = scrollToQuoted,
                            onSwipeReply = ReplyToMessageAction(item, focusRequester, keyboard, replyMessage),
                        )
                    }
                }
            }
            sendMessageState?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp)) }
            // One labelled bar per uploaded file name, filled by UploadFractionLambda from that
            // file's progress.
            uploadProgress.value.forEach { (name, progress) ->
                Text(name, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 12.dp))
                LinearProgressIndicator(progress = UploadFractionLambda(progress), modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
            }
            // Unless sending is confirmed allowed, the plan row replaces the whole composer;
            // return@Column skips the reply preview, attachments, recording row and input.
            if (canSendMessages.value != true) {
                Surface(tonalElevation = 2.dp) {
                    PlanStatusRowContent(subscriptionRefresh, canSendMessages, subscriptionCheckError, context, renewalUrl)()
                }
                return@Column
            }
            replyMessage.value?.let { ReplyPreviewContent(replyMessage, it).Content() }
            pendingAttachments.value.forEach { attachment ->
                Row(Modifier.padding(horizontal = 12.dp)) {
                    Text("📎 ${attachment.file.name}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Removing a staged file only drops it from the list; its copy stays in the
                    // cache.
                    TextButton(onClick = { pendingAttachments.value = pendingAttachments.value - attachment }) { Text("Remove") }
                }
            }
            // After recording stops, the row remains while a voice file is held, offering Send and
            // Delete.
            if (isRecording.value || voiceFile.value != null) {
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(if (isRecording.value) "Recording…" else "Voice note ready", modifier = Modifier.weight(1f).padding(top = 12.dp))
                    // Stop and Cancel are offered only during recording; Send is always shown and
                    // Delete replaces Cancel once stopped.
                    if (isRecording.value) TextButton(onClick = StopRecording(recorder, isRecording, recordingStopped, recordingStartedAt)) { Text("Stop") }
                    TextButton(onClick = StopAndSendVoice(isRecording, recorder, voiceFile, viewModel, contactId, mainHandler, uploadProgress, recordingStopped)) { Text("Send") }
                    if (isRecording.value) TextButton(onClick = CancelVoiceRecording(recorder, voiceFile, isRecording, recordingStopped)) { Text("Cancel") }
                    else TextButton(onClick = DeleteVoiceFile(voiceFile)) { Text("Delete") }
                }
            }
            Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Box {
                    // The attach buttons get the camera permission launcher, so taking a photo
                    // always starts with the permission request.
                    AttachButtons(showAttachMenu, text, accountId, cameraPermission)()
                    DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = { showAttachMenu.value = false }) {
                        AttachMenuDropdownContent(picker, showAttachMenu, locationPermission, recordPermission)(this)
                    }
                }
                // The GIF shortcut uses the same multi-content picker as the attach menu.
                GifButton(picker)()
                OutlinedTextField(
                    value = text.value,
                    onValueChange = TextChangeHandler(text),
                    placeholder = { Text("Message") },
                    modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    maxLines = 4,
                )
                // Disabled while isSending is true; SendOrMicIcon picks its icon from the same
                // text, attachment and voice holders.
                IconButton(
                    onClick = ComposerSendOrRecord(
                        recordPermission, text, pendingAttachments, voiceFile, viewModel, contactId, accountId,
                        canSendMessages, mainHandler, uploadProgress, replyMessage, context,
                    ),
                    enabled = !isSending,
                ) { SendOrMicIcon(text, pendingAttachments, voiceFile)() }
            }
        }
    }

    // The image viewer loads the selected message's media with the current token on a black
    // background.
    if (imageViewerState.value) {
        Dialog(onDismissRequest = CloseImageViewerAction(imageViewerState)) {
            Column(Modifier.background(Color.Black).padding(8.dp)) {
                AuthorizedImage(selectedMessage.value?.mediaUrl, authToken.value, Modifier.fillMaxWidth().heightIn(min = 120.dp))
                TextButton(onClick = CloseImageViewerAction(imageViewerState)) { Text("Close", color = Color.White) }
            }
        }
    }
    if (videoViewerState.value) {
        val url = selectedMessage.value?.mediaUrl.orEmpty()
        Dialog(onDismissRequest = CloseVideoViewerAction(videoViewerState)) {
            Column(Modifier.background(Color.Black).padding(8.dp)) {
                // The player view is built by VideoViewFactory from the media URL and the token.
                AndroidView(factory = VideoViewFactory(url, authToken.value), modifier = Modifier.fillMaxWidth().height(240.dp))
                TextButton(onClick = CloseVideoViewerAction(videoViewerState)) { Text("Close", color = Color.White) }
            }
        }
    }
    // Built from the latest contact state; every field tolerates a null contact.
    if (showContactInfo.value) {
        val info = contact.value
        AlertDialog(
            onDismissRequest = { showContactInfo.value = false },
            title = { Text(info?.displayName ?: info?.phone ?: "Contact") },
            text = {
                Column {
                    Text("Phone: ${info?.phone.orEmpty()}")
                    info?.name?.let { Text("Name: $it") }
                    Text(contactStatus(info?.lastSeenAt))
                    if (info?.isBlocked == true) Text("Blocked")
                }
            },
            confirmButton = { TextButton(onClick = { showContactInfo.value = false }) { Text("Close") } },
        )
    }
    if (showForwardPicker.value) {
        AlertDialog(
            onDismissRequest = { showForwardPicker.value = false },
            title = { Text("Forward to") },
            text = {
                Column {
                    // The current contact is left out of the forward targets.
                    inbox.filter { it.id != contactId }.forEach { target ->
                        Text(
                            target.displayName ?: target.phone,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The selection is copied and cleared before forwarding, so the
                                // list leaves selection mode at once; the callback's text is shown
                                // as a toast.
                                showForwardPicker.value = false
                                val ids = selectedMessageIds.value.toList()
                                selectedMessageIds.value = emptySet()
                                viewModel.forwardMessages(contactId, target.id, ids) { message ->
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                }
                            }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showForwardPicker.value = false }) { Text("Cancel") } },
        )
    }
    if (showLanguagePicker.value) {
        AlertDialog(
            onDismissRequest = { showLanguagePicker.value = false },
            title = { Text("Translate to") },
            text = {
                Column {
                    // Picking a language sets it and turns translation on, which re-runs the
                    // translation effect.
                    translationLanguages.forEach { (code, name) ->
                        Text(name, modifier = Modifier.fillMaxWidth().clickable {
                            targetLanguage.value = code
                            showLanguagePicker.value = false
                            EnableTranslationAction(translationEnabled)()
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showLanguagePicker.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Draws one message bubble aligned by direction, tinted when selected, dragging sideways for
 * swipe-to-reply, with optional quote, media, body, caption, translation and a time and status
 * line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    item: ConversationItem.Single,
    quoted: Message?,
    translation: String?,
    authToken: String,
    selectedMessageIds: MutableState<Set<Long>>,
    selectedMessage: MutableState<Message?>,
    highlighted: Boolean,
    onQuoteClick: (Message) -> Unit,
    onSwipeReply: () -> Unit,
) {
    val message = item.message
    val outbound = message.direction == "outbound"
    val swipeScope = rememberCoroutineScope()
    val swipeOffset = remember { Animatable(0f) }
    // Swipe range in pixels: at density 3, 96dp is 288 px, and SwipeReleaseAction receives 60% of
    // it, 172.8 px, as its threshold.
    val maxSwipe = with(LocalDensity.current) { 96.dp.toPx() }
    val selected = message.id in selectedMessageIds.value
    Box(
        contentAlignment = if (outbound) androidx.compose.ui.Alignment.CenterEnd else androidx.compose.ui.Alignment.CenterStart,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0x33128C7E) else Color.Transparent)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        // With any selection active a tap toggles this message; otherwise
        // SelectOrOpenMessageAction handles it, and a long press always adds the message to the
        // selection.
        Column(
            modifier = Modifier
                .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
                .pointerInput(message.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = SwipeReleaseAction(swipeOffset, maxSwipe * 0.6f, swipeScope, onSwipeReply),
                        onDragCancel = SwipeResetAction(swipeScope, swipeOffset),
                        onHorizontalDrag = DragHandler(swipeScope, swipeOffset, maxSwipe),
                    )
                }
                .widthIn(max = 300.dp)
                .background(
                    when {
                        // The highlight wins over the direction colour, so a message jumped to
                        // from a quote is yellow on either side.
                        highlighted -> Color(0xFFFFF3B0)
                        outbound -> Color(0xFFDCF8C6)
                        else -> Color.White
                    },
                    RoundedCornerShape(10.dp),
                )
                .combinedClickable(
                    onClick = if (selectedMessageIds.value.isNotEmpty()) ToggleSelectionAction(item, selectedMessageIds)
                    else SelectOrOpenMessageAction(item, selectedMessageIds, selectedMessage),
                    onLongClick = { selectedMessageIds.value = selectedMessageIds.value + message.id },
                )
                .padding(8.dp),
        ) {
            // A missing or blank quoted body reads "Media message".
            quoted?.let {
                Text(
                    "↩ " + (it.body ?: "").ifBlank { "Media message" },
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().background(Color(0x14000000), RoundedCornerShape(6.dp))
                        .clickable { onQuoteClick(it) }.padding(6.dp),
                )
            }
            MessageMedia(message, authToken)
            // Location bodies are left to MessageMedia, which prints them after the pin.
            message.body?.takeIf { it.isNotBlank() && message.messageType != "location" }?.let { Text(it) }
            message.mediaCaption?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            translation?.let { Text(it, color = Color(0xFF075E54), style = MaterialTheme.typography.bodySmall) }
            // Characters 11 to 15 of createdAt are the hh:mm part of "YYYY-MM-DDThh:mm:ss";
            // outbound rows add their status after a dot.
            Text(
                listOfNotNull(message.createdAt?.drop(11)?.take(5), message.status.takeIf { outbound }).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = TextMutedColor(),
            )
        }
    }
}

/**
 * Picks the media preview by message type.
 */
@Composable
private fun MessageMedia(message: Message, authToken: String) {
    val url = message.mediaUrl
    // Types not listed here draw nothing.
    when (message.messageType) {
        "image", "sticker" -> AuthorizedImage(url, authToken, Modifier.widthIn(max = 240.dp).heightIn(min = 60.dp))
        "video" -> {
            // The thumbnail reloads when the URL changes; a new token alone does not reload it.
            val thumbnail by produceState<ImageBitmap?>(null, url) { value = url?.let { loadVideoThumbnail(it, authToken)?.asImageBitmap() } }
            Box(contentAlignment = androidx.compose.ui.Alignment.Center, modifier = Modifier.heightIn(min = 80.dp).widthIn(min = 120.dp).background(Color.DarkGray)) {
                thumbnail?.let { Image(it, contentDescription = null) }
                Icon(Icons.Default.PlayArrow, contentDescription = "Play video", tint = Color.White)
            }
        }
        "audio", "voice" -> Text("🎤 Audio message")
        "document" -> Text("📄 ${message.body ?: "Document"}")
        "location" -> Text("📍 Location ${message.body.orEmpty()}")
    }
}

@Composable
private fun AuthorizedImage(url: String?, authToken: String, modifier: Modifier) {
    // Keyed on the URL only, so a new token does not reload an image already fetched.
    val image by produceState<ImageBitmap?>(null, url) { value = url?.let { loadAuthorizedBitmap(it, authToken) } }
    Box(modifier.background(Color(0xFFE0E0E0))) {
        image?.let { Image(it, contentDescription = "Image message", modifier = Modifier.fillMaxWidth()) }
            ?: Text("🖼 Image", modifier = Modifier.padding(8.dp))
    }
}

/**
 * Writes the captured preview as a JPEG at quality 90 into the cache under a timestamped name and
 * stages it as image/jpeg.
 */
private fun savePhoto(context: Context, bitmap: Bitmap): PendingAttachment {
    val file = File(context.cacheDir, "photo-${System.currentTimeMillis()}.jpg")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return PendingAttachment(file, "image/jpeg")
}

private fun startRecording(
    context: Context,
    recorder: MutableState<MediaRecorder?>,
    voiceFile: MutableState<File?>,
    isRecording: MutableState<Boolean>,
    recordingStopped: MutableState<Boolean>,
    recordingStartedAt: MutableState<Long?>,
) {
    // The file exists before the recorder is built so setOutputFile has a path; it is deleted
    // again if any recorder step fails.
    val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a").apply { createNewFile() }
    runCatching {
        // MediaRecorder needs this order: source, then format, then encoder and output file, then
        // prepare before start; a step out of order throws, and runCatching turns that into the
        // failure toast.
        recorder.value = MediaRecorder(context).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // The state holders change only after start succeeds, so a failed start leaves the
        // previous voice file and flags as they were.
        voiceFile.value = file
        isRecording.value = true
        recordingStopped.value = false
        recordingStartedAt.value = System.currentTimeMillis()
    }.onFailure {
        file.delete()
        Toast.makeText(context, "Recording could not start.", Toast.LENGTH_SHORT).show()
    }
}
