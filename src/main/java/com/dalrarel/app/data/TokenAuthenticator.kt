package com.dalrarel.app.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 by refreshing the token pair once and retrying the request with the new access
 * token. A refused refresh clears the session; a refresh that can't reach the server keeps it.
 */
class TokenAuthenticator(
    private val tokenStore: TokenStore,
    private val authApi: AuthApi,
) : Authenticator {

    // Synchronized so concurrent 401s spend the refresh token once; the others retry with the
    // access token that the first one saved.
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // A 401 to a request that was already retried gives up.
        if (response.priorResponse != null) return null
        val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
        val current = tokenStore.accessToken
        if (current != null && current != sent) return response.request.withBearer(current)

        val refresh = tokenStore.refreshToken ?: return null
        val reply = try {
            runBlocking { authApi.refresh(RefreshRequest(refresh)) }
        } catch (e: IOException) {
            return null
        }
        val session = reply.body()
        if (!reply.isSuccessful || session == null) {
            tokenStore.clear()
            return null
        }
        tokenStore.save(session)
        return response.request.withBearer(session.accessToken)
    }
}
