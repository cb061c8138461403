/*
 * Opens one OkHttp WebSocket to the Reverb server, authenticating with the token in the URL query.
 * All frames and state changes go to the supplied listener.
 */
package com.midatec.app.data.remote

import android.content.Context

import com.midatec.app.util.Constants

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor

class WebSocketClient(
    private val context: Context,
    private val token: String,
    private val listener: WebSocketListener
) {
    private var webSocket: WebSocket? = null
    /**
     * OkHttp sends a ping every 30 seconds and fails the socket if no pong comes. The logger masks
     * every copy of the token in log lines, including the one inside the URL.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor { HttpLoggingInterceptor.Logger.DEFAULT.log(it.replace(token, "██")) }.apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()

    fun connect() {
        val wsUrl = "${Constants.REVERB_SCHEME}://${Constants.REVERB_HOST}:${Constants.REVERB_PORT}/app/${Constants.REVERB_APP_KEY}?protocol=7&client=android&auth=$token"

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        webSocket = client.newWebSocket(request, listener)
    }

    fun disconnect() {
        webSocket?.close(1000, "Normal closure")
        webSocket = null
    }

    /**
     * This is an application-level JSON message, separate from the protocol pings; it does nothing
     * when no socket is held.
     */
    fun sendPing() {
        webSocket?.send("""{"type":"ping"}""")
    }
}
