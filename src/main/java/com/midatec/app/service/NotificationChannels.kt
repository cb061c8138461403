/*
 * Creates the chat and call notification channels, both at high importance, only when the system
 * does not have them yet, so either ensure function can be called before every notification.
 */
package com.midatec.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannels {
    const val CHAT_CHANNEL_ID = "chat_messages"
    const val CALL_CHANNEL_ID = "calls"

    fun ensureChatChannel(context: Context) =
        ensure(context, CHAT_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)

    fun ensureCallChannel(context: Context) =
        ensure(context, CALL_CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH)

    private fun ensure(context: Context, id: String, name: String, importance: Int) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so the name and importance given here take effect
        // only when the channel is first created.
        if (manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }
}
