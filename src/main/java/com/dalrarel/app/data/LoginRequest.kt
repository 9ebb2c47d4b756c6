package com.dalrarel.app.data

/** Body for a sign-in request. */
data class LoginRequest(val username: String, val password: String)
