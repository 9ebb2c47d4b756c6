/*
 * Device reference; device_id is required, while a missing home_id decodes as 0.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class Device(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "home_id") val homeId: Long = 0,
)
