/*
 * One device event; every field has a default, so a missing seq becomes 0 and the rest become
 * null.
 */
package com.dalrarel.app.data

data class DeviceEvent(
    val seq: Long = 0,
    val ts: String? = null,
    val kind: String? = null,
    val source: String? = null,
)
