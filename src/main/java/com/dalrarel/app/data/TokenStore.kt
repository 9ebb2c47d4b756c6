package com.dalrarel.app.data

import android.content.Context

/**
 * The signed-in session's token pair, kept in SharedPreferences so it outlives a restart.
 */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString(KEY_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)

    /** A stored refresh token is a session, even when its access token has expired. */
    val isLoggedIn: Boolean get() = refreshToken != null

    fun save(session: SessionResponse) {
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
