/*
 * Serializes the logout body, sending the token under the JSON key refresh_token.
 */
package com.dalrarel.app.data

import com.squareup.moshi.Json

data class LogoutRequest(@Json(name = "refresh_token") val refreshToken: String)
