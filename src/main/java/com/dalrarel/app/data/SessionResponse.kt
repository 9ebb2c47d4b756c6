/*
 * Moshi-mapped login session; is_staff defaults to false when it is missing from the JSON.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class SessionResponse(
    @Json(name = "access_token")
    val accessToken: String,

    @Json(name = "refresh_token")
    val refreshToken: String,

    @Json(name = "is_staff")
    val isStaff: Boolean = false,
)
