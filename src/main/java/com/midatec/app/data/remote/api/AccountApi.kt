/*
 * Retrofit declaration of the account list; the caller passes the complete Authorization header
 * value.
 */
package com.midatec.app.data.remote.api

import com.midatec.app.data.remote.dto.AccountsResponse

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface AccountApi {

    @GET("whatsapp/accounts")
    suspend fun getAccounts(
        @Header("Authorization") auth: String
    ): Response<AccountsResponse>
}
