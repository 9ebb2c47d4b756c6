/*
 * Checks the importance of both notification channels. It also checks, end to end, that a state
 * change reaching the backend arrives over the notifications stream as an alarm notification.
 * Robolectric's controller drives the service, and the test waits for the stream request before
 * causing the change.
 */
package com.dalrarel.app

import android.app.NotificationManager
import com.dalrarel.app.push.NotificationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {

    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    @Test fun channelsExistWithTheirImportance() {
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(App.ALARM_CHANNEL_ID).importance)
        assertEquals(NotificationManager.IMPORTANCE_MIN, notifications.getNotificationChannel(App.MONITOR_CHANNEL_ID).importance)
    }

    @Test fun stateChangePostsAlarmNotificationThatOpensTheApp() {
        signedIn()
        // create() followed by startCommand() runs onStartCommand, which posts the monitor
        // notification and opens the socket.
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1)
        assertEquals(App.MONITOR_CHANNEL_ID, shadowOf(service.get()).lastForegroundNotification.channelId)
        // Waits until the socket's request reaches the backend, so the state change isn't made
        // before the stream is open.
        compose.waitUntil(10_000) { "/api/notifications" in paths() }
        runBlocking { repo.armNight("pnl-100") }
        compose.waitUntil(10_000) { notifications.activeNotifications.any { it.notification.channelId == App.ALARM_CHANNEL_ID } }
        val alert = notifications.activeNotifications.first { it.notification.channelId == App.ALARM_CHANNEL_ID }.notification
        assertEquals("Lake House", alert.extras.getString("android.title"))
        assertEquals("Alarm is now arming night", alert.extras.getString("android.text"))
        assertEquals(R.drawable.ic_stat_alarm, alert.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)
        // Clears running, so no reconnect opens a socket after the test.
        service.destroy()
    }
}
