package com.dalrarel.app.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** Auth endpoints, called on a client WITHOUT the auth/refresh interceptors. */
interface AuthApi {

    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): SessionResponse

    /**
     * Returns Response so a failed refresh is read as a status code. Login throws instead.
     */
    @POST("api/token/refresh")
    suspend fun refresh(@Body body: RefreshRequest): Response<SessionResponse>
}
