package com.dalrarel.app.data

import android.content.Context
import com.dalrarel.app.BuildConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Hand-rolled DI. Builds the auth + api Retrofit instances and the refresh-aware
 * OkHttp client. Held as a single instance by [App].
 */
class ApiProvider(context: Context) {

    /**
     * One store instance is shared by the Bearer interceptor and the refresh authenticator.
     */
    val tokenStore = TokenStore(context)

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Retrofit requires a trailing slash, and this always yields exactly one.
     */
    private val baseUrl: String = BuildConfig.BASE_URL.trimEnd('/') + "/"

    /** Auth endpoints use a bare client (no auth interceptor → no recursion). */
    val authApi: AuthApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(AuthApi::class.java)

    /** Authed client: Bearer interceptor + transparent refresh-on-401. */
    val httpClient = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor(tokenStore))
        .authenticator(TokenAuthenticator(tokenStore, authApi))
        .build()

    /**
     * Initializers run top to bottom, so authApi and httpClient are already set here.
     */
    val api: DalraRelApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(DalraRelApi::class.java)
}
