/*
 * Home record; id and name are required, while a missing client_id decodes as 0.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class Home(
    val id: Long,
    val name: String,
    @Json(name = "client_id") val clientId: Long = 0,
)
