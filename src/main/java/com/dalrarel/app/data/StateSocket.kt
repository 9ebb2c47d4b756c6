package com.dalrarel.app.data

import com.dalrarel.app.BuildConfig
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Client for the server's `/api/ws` endpoint. Connects with the device id and
 * access token and passes each JSON text frame that parses as a [LiveState]
 * to the callback.
 */
class StateSocket(private val tokenStore: TokenStore) {

    private var socket: WebSocket? = null
    private val client = OkHttpClient()
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    private val adapter = moshi.adapter(LiveState::class.java)

    /** The base URL is converted to a ws:// / wss:// URL. */
    fun connect(deviceId: String, onState: (LiveState) -> Unit) {
        // Without an access token nothing connects and any existing socket is left untouched.
        val token = tokenStore.accessToken ?: return
        val wsUrl = BuildConfig.BASE_URL
            .trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") +
            "/api/ws?device_id=$deviceId&token=$token"

        socket = client.newWebSocket(
            Request.Builder().url(wsUrl).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that fail to parse, or parse to null, are dropped without calling
                    // onState.
                    runCatching { adapter.fromJson(text) }.getOrNull()?.let(onState)
                }
            },
        )
    }

    fun close() {
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, null)
        // Cleared so a repeated close() does nothing.
        socket = null
    }
}
