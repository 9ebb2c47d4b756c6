/*
 * Device status snapshot; only device_id is required, and the nested state and other fields
 * default to null.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class DeviceDetail(
    @Json(name = "device_id") val deviceId: String,
    val state: AlarmState? = null,
    val presence: String? = null,
    @Json(name = "last_seen") val lastSeen: String? = null,
)
