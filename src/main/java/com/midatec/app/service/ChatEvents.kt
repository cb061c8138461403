/*
 * Passes app-wide events from the code that produces them to screen collectors through three hot
 * shared flows. Each publish function wraps its arguments in an event and emits it without
 * suspending. With no replay, a collector only sees events emitted after it subscribed.
 */
package com.midatec.app.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

data class NewMessageEvent(val messageId: Long, val contactId: Long)

data class NotificationOpenEvent(val contactId: Long, val messageId: Long?)

data class IncomingCallEvent(val callId: Long)

/** App-wide events: realtime messages, notification taps and incoming team calls. */
object ChatEvents {
    /**
     * tryEmit never waits: up to 64 events can queue behind a slow collector, and when no
     * collector is subscribed the event is not stored at all.
     */
    private val _newMessages = MutableSharedFlow<NewMessageEvent>(extraBufferCapacity = 64)
    val newMessages: SharedFlow<NewMessageEvent> = _newMessages

    private val _notificationOpens = MutableSharedFlow<NotificationOpenEvent>(extraBufferCapacity = 8)
    val notificationOpens: SharedFlow<NotificationOpenEvent> = _notificationOpens

    private val _incomingCalls = MutableSharedFlow<IncomingCallEvent>(extraBufferCapacity = 8)
    val incomingCalls: SharedFlow<IncomingCallEvent> = _incomingCalls

    fun publishNewMessage(messageId: Long, contactId: Long) {
        _newMessages.tryEmit(NewMessageEvent(messageId, contactId))
    }

    fun publishNotificationOpen(contactId: Long, messageId: Long?) {
        _notificationOpens.tryEmit(NotificationOpenEvent(contactId, messageId))
    }

    fun publishIncomingCall(callId: Long) {
        _incomingCalls.tryEmit(IncomingCallEvent(callId))
    }
}
