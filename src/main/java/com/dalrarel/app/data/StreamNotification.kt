/*
 * Moshi-mapped notification payload; every field is optional and defaults to null.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class StreamNotification(
    val category: String? = null,
    @Json(name = "device_id") val deviceId: String? = null,
    val title: String? = null,
    val body: String? = null,
)
