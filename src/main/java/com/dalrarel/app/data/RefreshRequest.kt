package com.dalrarel.app.data

import com.squareup.moshi.Json

/** Body for a token refresh request. */
data class RefreshRequest(@Json(name = "refresh_token") val refreshToken: String)
