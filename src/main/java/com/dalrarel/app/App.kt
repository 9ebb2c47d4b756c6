/*
 * Sets up process-wide state when the application starts: builds one Repository backed by an
 * ApiProvider, and registers the alert and monitoring notification channels. Other components
 * reach that Repository through App.from, which casts the application context back to App.
 */
package com.dalrarel.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.dalrarel.app.data.ApiProvider
import com.dalrarel.app.data.Repository

class App : Application() {

    /**
     * Assigned once in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: Repository
        private set

    override fun onCreate() {
        super.onCreate()
        repository = Repository(ApiProvider(this))
        createChannels()
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        // High importance: shows heads-up notifications, lock-screen, plays sound.
        nm.createNotificationChannel(
            NotificationChannel(
                ALARM_CHANNEL_ID,
                "Alarm alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alarm triggered, panel offline, and other critical events"
            }
        )

        // Minimum importance channel for the ongoing monitoring status.
        nm.createNotificationChannel(
            NotificationChannel(
                MONITOR_CHANNEL_ID,
                "Monitoring",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Keeps the connection to your alarm open"
            }
        )
    }

    /**
     * The channel IDs are fixed, because re-registering an existing ID does not change the
     * importance the user has already chosen.
     */
    companion object {
        const val ALARM_CHANNEL_ID = "alarm_alerts"
        const val MONITOR_CHANNEL_ID = "monitoring"

        /**
         * Throws ClassCastException if the manifest's application class is not App.
         */
        fun from(context: Context): App = context.applicationContext as App
    }
}
