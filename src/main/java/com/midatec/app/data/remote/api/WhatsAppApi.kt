/*
 * Retrofit declarations for the WhatsApp side of the server: accounts, inbox and conversations,
 * sending text, location, media and forwarded messages, contacts, marking messages read, deleting
 * them, and the call endpoints from permission checks to termination. Each method takes the full
 * Authorization header value and returns a Retrofit Response. HTTP errors therefore arrive as
 * unsuccessful responses that callers must check, not as exceptions.
 */
package com.midatec.app.data.remote.api

import com.midatec.app.data.remote.dto.AccountsResponse
import com.midatec.app.data.remote.dto.ConversationResponse
import com.midatec.app.data.remote.dto.CreateContactRequest
import com.midatec.app.data.remote.dto.CreateContactResponse
import com.midatec.app.data.remote.dto.ForwardMessagesRequest
import com.midatec.app.data.remote.dto.InboxResponse
import com.midatec.app.data.remote.dto.SendLocationRequest
import com.midatec.app.data.remote.dto.SendResponse
import com.midatec.app.data.remote.dto.SendTextRequest
import com.midatec.app.data.remote.dto.WhatsAppActiveCallsResponse
import com.midatec.app.data.remote.dto.WhatsAppCallAnswerRequest
import com.midatec.app.data.remote.dto.WhatsAppCallPermissionRequest
import com.midatec.app.data.remote.dto.WhatsAppCallPermissionResponse
import com.midatec.app.data.remote.dto.WhatsAppCallResponse
import com.midatec.app.data.remote.dto.WhatsAppStartCallRequest

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface WhatsAppApi {

    /**
     * Same path and response type as AccountApi.getAccounts, so both parse the same JSON.
     */
    @GET("whatsapp/accounts")
    suspend fun getAccounts(
        @Header("Authorization") auth: String
    ): Response<AccountsResponse>

    /**
     * per_page is always sent, as 50 when the caller leaves it out.
     */
    @GET("whatsapp/inbox")
    suspend fun getInbox(
        @Header("Authorization") auth: String,
        @Query("per_page") perPage: Int = 50
    ): Response<InboxResponse>

    /**
     * contactId fills the path; per_page is always sent, as 200 when omitted.
     */
    @GET("whatsapp/conversations/{contactId}")
    suspend fun getConversation(
        @Header("Authorization") auth: String,
        @Path("contactId") contactId: Long,
        @Query("per_page") perPage: Int = 200
    ): Response<ConversationResponse>

    /**
     * Text and location share the SendResponse shape with media and forwarding.
     */
    @POST("whatsapp/text")
    suspend fun sendText(
        @Header("Authorization") auth: String,
        @Body request: SendTextRequest
    ): Response<SendResponse>

    @POST("whatsapp/location")
    suspend fun sendLocation(
        @Header("Authorization") auth: String,
        @Body request: SendLocationRequest
    ): Response<SendResponse>

    /**
     * Returns the raw body without a converter; the caller must read or close it to release the
     * connection.
     */
    @POST("whatsapp/calls/permission-request")
    suspend fun requestCallPermission(
        @Header("Authorization") auth: String,
        @Body request: WhatsAppCallPermissionRequest
    ): Response<ResponseBody>

    /**
     * Both ids are path segments, account first and contact second.
     */
    @GET("whatsapp/calls/permission/{accountId}/{contactId}")
    suspend fun getCallPermission(
        @Header("Authorization") auth: String,
        @Path("accountId") accountId: Long,
        @Path("contactId") contactId: Long
    ): Response<WhatsAppCallPermissionResponse>

    @POST("whatsapp/calls")
    suspend fun startWhatsAppCall(
        @Header("Authorization") auth: String,
        @Body request: WhatsAppStartCallRequest
    ): Response<WhatsAppCallResponse>

    @GET("whatsapp/calls/{callId}")
    suspend fun getWhatsAppCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long
    ): Response<WhatsAppCallResponse>

    /**
     * Posts with no body and returns the call in the same WhatsAppCallResponse shape as the other
     * call endpoints.
     */
    @POST("whatsapp/calls/{callId}/connected")
    suspend fun markWhatsAppCallConnected(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long
    ): Response<WhatsAppCallResponse>

    /**
     * Among the actions on an existing call, only answer sends a request body.
     */
    @POST("whatsapp/calls/{callId}/answer")
    suspend fun answerWhatsAppCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long,
        @Body request: WhatsAppCallAnswerRequest
    ): Response<WhatsAppCallResponse>

    @POST("whatsapp/calls/{callId}/reject")
    suspend fun rejectWhatsAppCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long
    ): Response<WhatsAppCallResponse>

    @POST("whatsapp/calls/{callId}/terminate")
    suspend fun terminateWhatsAppCall(
        @Header("Authorization") auth: String,
        @Path("callId") callId: Long
    ): Response<WhatsAppCallResponse>

    @GET("whatsapp/calls/active")
    suspend fun getActiveCalls(
        @Header("Authorization") auth: String
    ): Response<WhatsAppActiveCallsResponse>

    @Multipart
    @POST("whatsapp/media")
    suspend fun sendMedia(
        @Header("Authorization") auth: String,
        @Part media: MultipartBody.Part,
        @Part("whatsapp_account_id") accountId: RequestBody,
        @Part("contact_id") contactId: RequestBody,
        @Part("caption") caption: RequestBody?
    ): Response<SendResponse>

    @POST("whatsapp/contacts")
    suspend fun createContact(
        @Header("Authorization") auth: String,
        @Body request: CreateContactRequest
    ): Response<CreateContactResponse>

    @GET("whatsapp/media/{messageId}")
    suspend fun getMedia(
        @Header("Authorization") auth: String,
        @Path("messageId") messageId: Long
    ): Response<ResponseBody>

    /**
     * Response<Unit> discards the body, so only the status code shows success.
     */
    @POST("whatsapp/messages/{messageId}/read")
    suspend fun markMessageAsRead(
        @Header("Authorization") auth: String,
        @Path("messageId") messageId: Long
    ): Response<Unit>

    /**
     * A DELETE with no body; success shows only in the status code.
     */
    @DELETE("whatsapp/messages/{messageId}")
    suspend fun deleteMessage(
        @Header("Authorization") auth: String,
        @Path("messageId") messageId: Long
    ): Response<Unit>

    /**
     * Forwarding posts one ForwardMessagesRequest and returns the same SendResponse shape as the
     * other send endpoints.
     */
    @POST("whatsapp/messages/forward")
    suspend fun forwardMessages(
        @Header("Authorization") auth: String,
        @Body request: ForwardMessagesRequest
    ): Response<SendResponse>
}
