/*
 * Alarm status as decoded by Moshi; every field defaults to null, so missing JSON keys are
 * tolerated.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class AlarmState(
    val state: String? = null,
    val mode: String? = null,
    @Json(name = "running_generation") val runningGeneration: Long? = null,
    @Json(name = "arm_deadline") val armDeadline: String? = null,
)
