/*
 * Retrofit declarations for calls between team users: list users, start a call, list incoming
 * calls, fetch one call, answer, reject, end, and post signals. Every existing call is addressed
 * by its Long id in the path, and only start, answer and signal requests carry a JSON body.
 */
package com.midatec.app.data.remote.api

import com.midatec.app.data.remote.dto.CallActionRequest
import com.midatec.app.data.remote.dto.CallDetailsResponse
import com.midatec.app.data.remote.dto.CallSignalRequest
import com.midatec.app.data.remote.dto.IncomingCallsResponse
import com.midatec.app.data.remote.dto.StartCallRequest
import com.midatec.app.data.remote.dto.TeamCallResponse
import com.midatec.app.data.remote.dto.TeamUsersResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TeamCallsApi {

    @GET("calls/users")
    suspend fun getTeamUsers(
        @Header("Authorization") auth: String
    ): Response<TeamUsersResponse>

    @POST("calls")
    suspend fun startCall(
        @Header("Authorization") auth: String,
        @Body request: StartCallRequest
    ): Response<TeamCallResponse>

    @GET("calls/incoming")
    suspend fun getIncomingCalls(
        @Header("Authorization") auth: String
    ): Response<IncomingCallsResponse>

    /**
     * The Kotlin default still sends the query, so leaving out afterSignalId requests
     * after_signal_id=0.
     */
    @GET("calls/{callId}")
    suspend fun getCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long,
        @Query("after_signal_id") afterSignalId: Long = 0
    ): Response<CallDetailsResponse>

    @POST("calls/{callId}/answer")
    suspend fun answerCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long,
        @Body request: CallActionRequest
    ): Response<TeamCallResponse>

    /**
     * Reject and end declare no body, so Retrofit posts them with an empty request body.
     */
    @POST("calls/{callId}/reject")
    suspend fun rejectCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long
    ): Response<TeamCallResponse>

    @POST("calls/{callId}/end")
    suspend fun endCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long
    ): Response<TeamCallResponse>

    /**
     * Returns Response<Unit>, so any body is discarded and only the status code shows success.
     */
    @POST("calls/{callId}/signals")
    suspend fun sendSignal(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long,
        @Body request: CallSignalRequest
    ): Response<Unit>
}
