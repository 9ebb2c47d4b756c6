package com.dalrarel.app.data

import com.squareup.moshi.Json

/** Live-state snapshot of a device. */
data class LiveState(
    val state: String? = null,
    val mode: String? = null,
    @Json(name = "running_generation") val runningGeneration: Long? = null,
    @Json(name = "arm_deadline") val armDeadline: String? = null
)
