/*
 * One shared Retrofit client serves the REST API. Each request goes through the auth interceptor,
 * which reads TokenManager's token at send time, and then through the header logger. Before init
 * runs, tokenManager is null and requests carry no Authorization header.
 */
package com.midatec.app.data.remote

import android.content.Context

import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.remote.api.AccountApi
import com.midatec.app.data.remote.api.AuthApi
import com.midatec.app.data.remote.api.TeamCallsApi
import com.midatec.app.data.remote.api.WhatsAppApi
import com.midatec.app.util.Constants

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {

    private var tokenManager: TokenManager? = null

    fun init(context: Context) {
        tokenManager = TokenManager(context.applicationContext)
    }

    private val okHttpClient: OkHttpClient = run {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }

        // header() replaces any existing value, so a stored token overrides the auth argument the
        // API methods pass; with no stored token, that argument is sent as given.
        val authInterceptor = Interceptor { chain ->
            val token = tokenManager?.getToken()
            val request = chain.request().newBuilder()
                .apply {
                    header("Accept", "application/json")
                    token?.let { header("Authorization", "Bearer $it") }
                }
                .build()
            chain.proceed(request)
        }

        // The logger is added after the auth interceptor so it sees the final headers, with
        // Authorization masked by redactHeader.
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()
    }

    /**
     * Endpoint paths are relative, so BASE_URL must end with a slash or Retrofit's builder throws.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(Constants.BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val authApi: AuthApi = retrofit.create(AuthApi::class.java)
    val whatsappApi: WhatsAppApi = retrofit.create(WhatsAppApi::class.java)
    val accountApi: AccountApi = retrofit.create(AccountApi::class.java)
    val teamCallsApi: TeamCallsApi = retrofit.create(TeamCallsApi::class.java)
}
