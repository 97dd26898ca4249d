/*
 * Declares the chat endpoints on the SDK's base URL and builds the Retrofit service from a given
 * OkHttp client. Chat calls send the user token in the X-Chat-Token header. The token endpoint
 * that issues the token, and the agents endpoint, take no token parameter.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.BuildConfig
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** The chat endpoints (Retrofit). Every chat call carries the chat user's token. */
interface ChatApiService {
    @POST("chat/token")
    suspend fun token(@Body user: Map<String, String?>): Map<String, String>

    @GET("chat/agents")
    suspend fun agents(): List<BeaconAgent>

    @POST("chats")
    suspend fun createChat(@Header(AUTH) token: String, @Body chat: Map<String, @JvmSuppressWildcards Any?>): ChatEnvelopeApi

    @GET("chats")
    suspend fun chats(@Header(AUTH) token: String): List<ChatEnvelopeApi>

    @GET("chats/{chatId}")
    suspend fun chat(@Header(AUTH) token: String, @Path("chatId") chatId: String): ChatEnvelopeApi

    @GET("chats/{chatId}/events")
    suspend fun events(@Header(AUTH) token: String, @Path("chatId") chatId: String): List<ChatEventApi>

    @GET("chats/{chatId}/events/{eventId}")
    suspend fun event(
        @Header(AUTH) token: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): ChatEventApi

    @POST("chats/{chatId}/events")
    suspend fun sendEvent(
        @Header(AUTH) token: String,
        @Path("chatId") chatId: String,
        @Body event: Map<String, String?>
    ): ChatEventApi

    /**
     * Sends two parts: the attachment id as the "id" part, and the file part built by the caller.
     */
    @Multipart
    @POST("chats/{chatId}/attachments")
    suspend fun uploadAttachment(
        @Header(AUTH) token: String,
        @Path("chatId") chatId: String,
        @Part("id") id: RequestBody,
        @Part file: MultipartBody.Part
    ): ChatEventApi

    @POST("chats/{chatId}/end")
    suspend fun endChat(@Header(AUTH) token: String, @Path("chatId") chatId: String): Map<String, Any?>

    /**
     * Returns the raw ResponseBody, so the Moshi converter does not parse the answer.
     */
    @POST("chat/realtime/auth")
    suspend fun realtimeAuth(@Header(AUTH) token: String, @Body request: Map<String, String?>): ResponseBody

    companion object {
        /**
         * The header name used by every chat call that takes a token parameter.
         */
        const val AUTH = "X-Chat-Token"

        /**
         * Each call builds a new Retrofit instance and service.
         */
        fun create(client: OkHttpClient): ChatApiService = Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_API_URL)
            .client(client)
            .addConverterFactory(MoshiParser.converterFactory)
            .build()
            .create(ChatApiService::class.java)
    }
}
