/*
 * Server reply to a command; any absent field decodes as null.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class CommandResponse(
    val status: String? = null,
    @Json(name = "ttl_seconds") val ttlSeconds: Int? = null,
)
