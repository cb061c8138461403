/*
 * Keeps a WebSocket open to the Reverb server using the stored auth token, and publishes the
 * message and contact ids of each message.new event through ChatEvents. Starting the service
 * connects, and each connect closes the previous socket before opening a new one. One main-looper
 * handler carries both the 30-second JSON ping chain, which starts when a socket opens, and the
 * 5-second reconnect after a failure. onDestroy clears both together.
 */
package com.midatec.app.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.util.Constants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class WebSocketService : Service() {
    private lateinit var tokenManager: TokenManager
    private var client: WebSocket? = null
    private val handler = Handler(Looper.getMainLooper())
    private val pingRunnable = object : Runnable {
        override fun run() {
            sendPing()
            // Reposts itself, so the ping repeats every 30000 ms until removed.
            handler.postDelayed(this, 30000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        tokenManager = TokenManager(applicationContext)
        connectWebSocket()
        return START_STICKY
    }

    private fun connectWebSocket() {
        // Without a stored token nothing connects and no retry is scheduled.
        val token = tokenManager.getToken() ?: return
        val wsUrl = "${Constants.REVERB_SCHEME}://${Constants.REVERB_HOST}:${Constants.REVERB_PORT}/app/${Constants.REVERB_APP_KEY}?protocol=7&client=android&auth=$token"

        val request = Request.Builder().url(wsUrl).build()
        // pingInterval adds OkHttp's protocol-level pings alongside the JSON ping sent by
        // pingRunnable.
        val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()

        this.client?.close(1000, null)
        this.client = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // One ping chain at a time, however often the socket reopens.
                handler.removeCallbacks(pingRunnable)
                handler.postDelayed(pingRunnable, 30000)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    val event = json.optString("event")
                    val data = json.optJSONObject("data")
                    if (event == "message.new") {
                        val messageId = data?.optLong("id")
                        val contactId = data?.optLong("contact_id")
                        // The ids are null only when data is absent; optLong gives 0 for a missing
                        // key.
                        if (messageId != null && contactId != null) ChatEvents.publishNewMessage(messageId, contactId)
                    }
                } catch (e: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Each failure schedules one reconnect 5 seconds later; the close path does not.
                reconnectAfterDelay()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Completes the server-initiated close handshake with the normal code 1000.
                webSocket.close(1000, null)
            }
        })
    }

    private fun sendPing() {
        client?.send("{\"type\":\"ping\"}")
    }

    private fun reconnectAfterDelay() {
        handler.postDelayed({ connectWebSocket() }, 5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the ping chain and any pending reconnect.
        handler.removeCallbacksAndMessages(null)
        client?.close(1000, "Service destroyed")
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
