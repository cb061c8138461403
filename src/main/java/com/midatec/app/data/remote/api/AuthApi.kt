/*
 * Retrofit declarations for app version, login, session lookup, logout and push-token
 * registration. Methods returning Response<Unit> discard the body, and each Authorization argument
 * is the full header value.
 */
package com.midatec.app.data.remote.api

import com.midatec.app.data.remote.dto.AppVersionDto
import com.midatec.app.data.remote.dto.AuthResponse
import com.midatec.app.data.remote.dto.FcmTokenRequest
import com.midatec.app.data.remote.dto.LoginRequest
import com.midatec.app.data.remote.dto.MeResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApi {

    /**
     * It takes no auth argument, but the shared client still attaches a stored token.
     */
    @GET("app-version")
    suspend fun getAppVersion(): Response<AppVersionDto>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @GET("auth/me")
    suspend fun me(@Header("Authorization") auth: String): Response<MeResponse>

    @POST("auth/logout")
    suspend fun logout(@Header("Authorization") auth: String): Response<Unit>

    @POST("auth/fcm-token")
    suspend fun updateFcmToken(
        @Header("Authorization") auth: String,
        @Body request: FcmTokenRequest
    ): Response<Unit>
}
