/*
 * Declares the Retrofit HTTP endpoints for login, homes, devices, events, arm and disarm commands,
 * and per-home notification preferences, all as suspend calls. Methods that return a plain body
 * type throw on a non-2xx status, while those wrapping the result in Response let the caller read
 * the status code and error body instead.
 */
package com.dalrarel.app.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DalraRelApi {

    /**
     * Returns the parsed session directly, so a failed login surfaces as an exception rather than
     * a status code.
     */
    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): SessionResponse

    @POST("api/logout")
    suspend fun logout(@Body body: LogoutRequest): Response<Unit>

    @GET("api/homes")
    suspend fun homes(): List<Home>

    @GET("api/homes/{homeId}/devices")
    suspend fun devices(@Path("homeId") homeId: Long): List<Device>

    @GET("api/devices/{deviceId}")
    suspend fun device(@Path("deviceId") deviceId: String): DeviceDetail

    /**
     * Kotlin fills in limit as 40 when a caller omits it, so the request carries ?limit=40.
     */
    @GET("api/devices/{deviceId}/events")
    suspend fun events(
        @Path("deviceId") deviceId: String,
        @Query("limit") limit: Int = 40
    ): List<DeviceEvent>

    @POST("api/devices/{deviceId}/arm")
    suspend fun arm(@Path("deviceId") deviceId: String): Response<CommandResponse>

    @POST("api/devices/{deviceId}/arm_night")
    suspend fun armNight(@Path("deviceId") deviceId: String): Response<CommandResponse>

    @POST("api/devices/{deviceId}/disarm")
    suspend fun disarm(@Path("deviceId") deviceId: String): Response<CommandResponse>

    @GET("api/homes/{homeId}/notification-pref")
    suspend fun notificationPref(@Path("homeId") homeId: Long): NotificationPref

    @PUT("api/homes/{homeId}/notification-pref")
    suspend fun setNotificationPref(
        @Path("homeId") homeId: Long,
        @Body pref: NotificationPref
    ): Response<Unit>
}
