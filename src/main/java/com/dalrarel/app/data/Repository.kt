/*
 * Wraps the provider's auth and main APIs in suspend calls. Login saves the returned session into
 * the shared TokenStore, and logout reads the refresh token from that store before clearing it.
 * Arm, night and disarm go through command(), which turns the response status into a
 * CommandResult. setNotificationPref instead throws HttpException on a non-2xx status.
 */
package com.dalrarel.app.data

import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Response

class Repository(
    private val provider: ApiProvider,
) {
    /**
     * Both are looked up on the provider at each read rather than cached here.
     */
    val tokenStore: TokenStore get() = provider.tokenStore
    val httpClient: OkHttpClient get() = provider.httpClient

    fun isLoggedIn(): Boolean = tokenStore.isLoggedIn

    suspend fun login(username: String, password: String) {
        val session = provider.authApi.login(LoginRequest(username, password))
        tokenStore.save(session)
    }

    suspend fun logout() {
        // This must be read before clear(). Without a stored refresh token the server is not told,
        // but local tokens are still cleared.
        val refresh = tokenStore.refreshToken
        if (refresh != null) {
            // Any failure of the server call is swallowed, so the local clear below still runs.
            runCatching { provider.api.logout(LogoutRequest(refresh)) }
        }
        tokenStore.clear()
    }

    suspend fun homes(): List<Home> = provider.api.homes()

    suspend fun devices(homeId: Long): List<Device> = provider.api.devices(homeId)

    suspend fun device(deviceId: String): DeviceDetail = provider.api.device(deviceId)

    suspend fun events(deviceId: String): List<DeviceEvent> = provider.api.events(deviceId)

    /** Arm / night / disarm. A 202 or 409 answer and any failure are
     *  surfaced as a typed [CommandResult] instead of an exception. */
    suspend fun arm(deviceId: String) = command { provider.api.arm(deviceId) }
    suspend fun armNight(deviceId: String) = command { provider.api.armNight(deviceId) }
    suspend fun disarm(deviceId: String) = command { provider.api.disarm(deviceId) }

    suspend fun notificationPref(homeId: Long): NotificationPref =
        provider.api.notificationPref(homeId)

    suspend fun setNotificationPref(homeId: Long, pref: NotificationPref) {
        val resp = provider.api.setNotificationPref(homeId, pref)
        // An error status fails the save like a network error does.
        if (!resp.isSuccessful) throw HttpException(resp)
    }

    private suspend fun command(call: suspend () -> Response<CommandResponse>): CommandResult =
        try {
            val resp = call()
            when (resp.code()) {
                // A 202 with no body gives Sent(null). Any other status, such as 500, gives
                // Error("HTTP 500").
                202 -> CommandResult.Sent(resp.body()?.ttlSeconds)
                409 -> CommandResult.Unreachable
                else -> CommandResult.Error("HTTP ${resp.code()}")
            }
        } catch (e: Exception) {
            CommandResult.Error(e.message ?: "network error")
        }
}
