package com.dalrarel.app.data

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/** Adds `Authorization: Bearer <access>` to every request while an access token is stored. */
class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStore.accessToken ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().withBearer(token))
    }
}

/** The request with `Authorization: Bearer <token>`, as this interceptor and the refresh send it. */
internal fun Request.withBearer(token: String): Request =
    newBuilder().header("Authorization", "Bearer $token").build()
