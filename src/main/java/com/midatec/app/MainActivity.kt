package com.midatec.app

import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import com.midatec.app.service.ChatEvents
import com.midatec.app.service.NotificationChannels
import com.midatec.app.ui.MidatecNavigation
import com.midatec.app.ui.theme.MidatecTheme

class MainActivity : ComponentActivity() {

    // When set, leaving the activity enters Picture-in-Picture.
    private var whatsappCallInProgress = false

    // State-based notification extras.
    // Using mutableStateOf so Compose reacts immediately when they change.
    // Compose's nav graph evaluates startDestination once at setContent time,
    // so it is driven from Compose state, not from the raw Intent.
    var notificationContactId by mutableStateOf(-1L)
        private set

    var notificationMessageId by mutableStateOf(-1L)
        private set

    var notificationCallId by mutableStateOf(-1L)
        private set

    // Track Picture-in-Picture state to switch the UI layout.
    var isPictureInPicture by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved bundle wins over the Intent, even when it holds -1, so a recreated activity
        // keeps the values set by onNewIntent instead of rereading the launch Intent.
        notificationContactId = savedInstanceState?.getLong("notification_contact_id", -1L)
            ?: intent.getLongExtra("contact_id", -1L)
        notificationMessageId = savedInstanceState?.getLong("notification_message_id", -1L)
            ?: intent.getLongExtra("message_id", -1L)
        notificationCallId = savedInstanceState?.getLong("notification_call_id", -1L)
            ?: intent.getLongExtra("call_id", -1L)

        // Removes the notification that launched this Intent, if it carried an id.
        cancelOpenedNotification(intent)

        // Notifications can only be posted on Android 8+ once their channel exists.
        NotificationChannels.ensureChatChannel(this)
        NotificationChannels.ensureCallChannel(this)

        // Before Android 13, posting notifications needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                100
            )
        }

        setContent {
            MidatecTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // A non-positive message id is sent as -1. For example, contact 42 with
                    // message 0 gives "conversation/42?messageId=-1".
                    val startDestination =
                        if (notificationContactId > 0L) {
                            val msgId = notificationMessageId
                            "conversation/$notificationContactId?messageId=${if (msgId > 0L) msgId else -1L}"
                        }
                        else "splash"

                    MidatecNavigation(
                        startDestination = startDestination,
                        context = this@MainActivity,
                        initialContactId = notificationContactId,
                        initialMessageId = notificationMessageId,
                        initialCallId = notificationCallId,
                        isPictureInPicture = isPictureInPicture
                    )
                }

                // Notification taps should land in the exact conversation,
                // including cold starts where Compose's initial startDestination
                // was not evaluated with the new deep-link arguments.
                // Once per composition, not on every recomposition; onNewIntent publishes later taps.
                LaunchedEffect(Unit) {
                    if (notificationContactId > 0L) {
                        val msgId = notificationMessageId
                        ChatEvents.publishNotificationOpen(
                            contactId = notificationContactId,
                            messageId = if (msgId > 0L) msgId else null
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls then see this Intent, not the one from launch.
        setIntent(intent)

        // The long extra is used when positive. Otherwise a numeric string extra is parsed, so
        // "42" becomes 42, and anything else becomes -1.
        val openedContactId =
            intent.getLongExtra("contact_id", -1L).takeIf { it > 0L }
                ?: intent.getStringExtra("contact_id")?.toLongOrNull()
                ?: -1L

        val openedMessageId =
            intent.getLongExtra("message_id", -1L).takeIf { it > 0L }
                ?: intent.getStringExtra("message_id")?.toLongOrNull()
                ?: -1L

        // Call ids are only read as long extras, with no string fallback.
        val incomingCallId =
            intent.getLongExtra("call_id", -1L).takeIf { it > 0L }
                ?: -1L

        cancelOpenedNotification(intent)

        if (openedContactId > 0L) {
            notificationContactId = openedContactId
            // Overwritten even with -1, so an earlier message id never applies to a new contact.
            notificationMessageId = openedMessageId
            ChatEvents.publishNotificationOpen(
                contactId = openedContactId,
                messageId = if (openedMessageId > 0L) openedMessageId else null
            )
        }

        if (incomingCallId > 0L) {
            notificationCallId = incomingCallId
            ChatEvents.publishIncomingCall(incomingCallId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persisting these lets onCreate restore a deep link that arrived through onNewIntent.
        outState.putLong("notification_contact_id", notificationContactId)
        outState.putLong("notification_message_id", notificationMessageId)
        outState.putLong("notification_call_id", notificationCallId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Track when the Activity enters or exits Picture-in-Picture mode to
     * switch between full-screen UI and compact PiP layout.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isPictureInPicture = isInPictureInPictureMode
    }

    /**
     * Marks whether a WhatsApp-initiated call is active.
     * Configures PiP parameters so the system knows when and how to enter PiP.
     */
    fun setWhatsAppCallInProgress(inProgress: Boolean) {
        whatsappCallInProgress = inProgress
        // PiP params need API 26. Auto-enter needs API 31 and lets the system enter PiP by itself
        // on a swipe home.
        // There it is turned off again when the call ends.
        if ((inProgress || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val paramsBuilder = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                paramsBuilder.setAutoEnterEnabled(inProgress)
            }
            setPictureInPictureParams(paramsBuilder.build())
        }
    }

    /**
     * Automatically enter PiP when the user leaves the Activity while a
     * WhatsApp-initiated call is in progress (via home button / recents).
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enters PiP explicitly on home or recents, which also covers API 26–30 where auto-enter
        // is unavailable.
        if (whatsappCallInProgress && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build()
            )
        }
    }

    private fun cancelOpenedNotification(source: Intent) {
        // 0 is the "absent" default, so a notification posted with id 0 is never cancelled here.
        val notificationId = source.getIntExtra("notification_id", 0)
        if (notificationId != 0) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notificationId)
        }
    }
}
