package com.dalrarel.app.data

import com.squareup.moshi.Json

/** The server-backed per-home notification profile (read/write). */
data class NotificationPref(
    @Json(name = "email_enabled") val emailEnabled: Boolean = false,
    @Json(name = "sms_enabled") val smsEnabled: Boolean = false,
    val categories: List<String> = emptyList()
)
