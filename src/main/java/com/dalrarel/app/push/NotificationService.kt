/*
 * Keeps a WebSocket to the server's notifications stream open while the service runs, and turns
 * each decodable frame into an alarm notification that opens the app. onStartCommand first makes
 * the service foreground with an ongoing monitor notification, then opens the socket only on the
 * first start, guarded by running. The listener decodes text frames with one Moshi adapter and
 * posts them, and a close or failure schedules connect again on the main looper after a pause.
 * onDestroy clears running before closing, so a reconnect scheduled by that close does nothing.
 */
package com.dalrarel.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.dalrarel.app.App
import com.dalrarel.app.BuildConfig
import com.dalrarel.app.MainActivity
import com.dalrarel.app.R
import com.dalrarel.app.data.StreamNotification
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Foreground service that keeps a connection to the server's `api/notifications` stream open
 * while signed in, and posts each [StreamNotification] it receives on the alarm channel.
 */
class NotificationService : Service() {

    private var socket: WebSocket? = null
    private var running = false
    /**
     * Alert ids start after the monitor notification's id: incrementAndGet gives 2, then 3, and so
     * on, so each alert stays separate and none replaces the ongoing foreground notification.
     */
    private val ids = AtomicInteger(MONITOR_NOTIFICATION_ID)
    private val adapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(StreamNotification::class.java)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, because startForegroundService requires the service to call
        // startForeground soon after it starts.
        startForeground(
            MONITOR_NOTIFICATION_ID,
            Notification.Builder(this, App.MONITOR_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_alarm)
                .setContentTitle("Monitoring your alarm")
                .setOngoing(true)
                .build(),
        )
        // A repeated start() or a sticky restart calls onStartCommand again, and this flag keeps
        // it from opening a second socket.
        if (!running) {
            running = true
            connect()
        }
        // The system may recreate the service after killing it; the new instance starts with
        // running false and connects again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared before the close, so reconnect callbacks still pending skip connect.
        running = false
        socket?.close(1000, null)
        socket = null
        super.onDestroy()
    }

    /** Goes through Repository.httpClient, so the Bearer header and the token refresh apply. */
    private fun connect() {
        val request = Request.Builder()
            .url(BuildConfig.BASE_URL.trimEnd('/') + "/api/notifications")
            .build()
        socket = App.from(this).repository.httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // A frame that fails to parse, or decodes to null, is dropped without a
                // notification.
                runCatching { adapter.fromJson(text) }.getOrNull()?.let(::post)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconnect()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = reconnect()
        })
    }

    /** A dropped connection is opened again after a pause, for as long as the service runs. */
    private fun reconnect() {
        // The running check happens when the delay ends, not when it is scheduled. For example, a
        // failure at t followed by onDestroy at t+2 s means that at t+5 s running is false and no
        // socket opens.
        Handler(Looper.getMainLooper()).postDelayed({ if (running) connect() }, RECONNECT_DELAY_MILLIS)
    }

    private fun post(alert: StreamNotification) {
        // Request code 0 with no extras, so every alert shares one PendingIntent that opens
        // MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, App.ALARM_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle(alert.title)
            .setContentText(alert.body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(ids.incrementAndGet(), notification)
    }

    companion object {
        private const val MONITOR_NOTIFICATION_ID = 1
        private const val RECONNECT_DELAY_MILLIS = 5_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, NotificationService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NotificationService::class.java))
        }
    }
}
