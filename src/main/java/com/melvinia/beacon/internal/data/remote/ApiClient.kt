/*
 * Binds the messaging endpoints to a Retrofit service on the SDK's base URL and wraps them so
 * callers never pass the beacon id. Each wrapper reads beaconId, and where needed email and
 * installId, from the datastore at call time, so a changed datastore affects the next call. All
 * calls are suspend functions, and a non-2xx answer surfaces as Retrofit's HttpException.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BuildConfig
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconConversation
import com.melvinia.beacon.internal.domain.model.BeaconConversationThread
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.domain.model.Page
import com.melvinia.beacon.model.BeaconUser
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.File

/** The messaging endpoints of the Beacon API (Retrofit). */
internal interface MessagingApiService {
    @GET("{beaconId}/config")
    suspend fun config(@Path("beaconId") beaconId: String): BeaconConfigApi

    @GET("{beaconId}/custom-fields")
    suspend fun customFields(@Path("beaconId") beaconId: String): List<BeaconCustomField>

    @POST("{beaconId}/messages")
    suspend fun sendMessage(@Path("beaconId") beaconId: String, @Body message: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any?>

    @Multipart
    @POST("{beaconId}/attachments")
    suspend fun uploadAttachment(@Path("beaconId") beaconId: String, @Part file: MultipartBody.Part): Map<String, String>

    @POST("{beaconId}/conversations/{conversationId}/replies")
    suspend fun sendReply(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body reply: Map<String, @JvmSuppressWildcards Any?>
    ): Map<String, Any?>

    /**
     * Retrofit percent-encodes the email as one path segment.
     */
    @GET("{beaconId}/customers/{email}/conversations")
    suspend fun conversations(@Path("beaconId") beaconId: String, @Path("email") email: String): List<String>

    @GET("{beaconId}/conversations/{conversationId}")
    suspend fun conversation(@Path("beaconId") beaconId: String, @Path("conversationId") conversationId: String): BeaconConversation

    @GET("{beaconId}/conversations/{conversationId}/threads")
    suspend fun threads(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Query("page") page: Int
    ): Page<BeaconConversationThread>

    @POST("{beaconId}/customers")
    suspend fun identify(@Path("beaconId") beaconId: String, @Body user: BeaconUser): Map<String, Any?>

    @POST("{beaconId}/push")
    suspend fun registerPush(@Path("beaconId") beaconId: String, @Body device: Map<String, String>): Map<String, Any?>

    /**
     * Marks one thread of a conversation read; the answer map is not used by ApiClient.markAsRead.
     */
    @POST("{beaconId}/conversations/{conversationId}/threads/{threadId}/read")
    suspend fun markAsRead(
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Path("threadId") threadId: String
    ): Map<String, Any?>
}

/** The Beacon API calls of messages, replies and their attachments, for the configured beacon. */
internal class ApiClient(private val datastore: BeaconDatastore, client: OkHttpClient) {

    /**
     * A private Retrofit instance on the given client, so that client's interceptors and timeouts
     * apply to every messaging call.
     */
    private val service = Retrofit.Builder()
        .baseUrl(BuildConfig.BASE_API_URL)
        .client(client)
        .addConverterFactory(MoshiParser.converterFactory)
        .build()
        .create(MessagingApiService::class.java)

    /**
     * Returns the remote config as received, before any withOverrides is applied.
     */
    suspend fun config(): BeaconConfigApi = service.config(datastore.beaconId)

    suspend fun customFields(): List<BeaconCustomField> = service.customFields(datastore.beaconId)

    /** Throws HttpException when the server refuses the message (422 names the missing fields). */
    suspend fun sendMessage(message: Map<String, Any?>) = service.sendMessage(datastore.beaconId, message)

    /** Returns the key the server gives the file. */
    suspend fun uploadAttachment(file: File, fileName: String): String = service.uploadAttachment(
        datastore.beaconId,
        MultipartBody.Part.createFormData("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file))
    ).getValue("key")

    /**
     * Posts a reply to an existing conversation with the text, the attachment keys from
     * uploadAttachment and the datastore email. The response body is discarded.
     */
    suspend fun sendMessage(conversationId: String, message: String, attachments: List<String>) {
        service.sendReply(datastore.beaconId, conversationId, mapOf("text" to message, "attachments" to attachments, "email" to datastore.email))
    }

    suspend fun conversation(id: String) = service.conversation(datastore.beaconId, id)

    /** The ids of the conversations the customer with this email has opened. */
    suspend fun conversations(email: String) = service.conversations(datastore.beaconId, email)

    /**
     * page is passed through as the query parameter, and the response is one Page of threads.
     */
    suspend fun threads(conversationId: String, page: Int) = service.threads(datastore.beaconId, conversationId, page)

    /**
     * The server's answer is discarded; only a failure, as an exception, reaches the caller.
     */
    suspend fun identify(user: BeaconUser) {
        service.identify(datastore.beaconId, user)
    }

    /**
     * Links this push token to both the install id and the email stored at the time of the call.
     */
    suspend fun registerPush(token: String) {
        service.registerPush(datastore.beaconId, mapOf("token" to token, "installId" to datastore.installId, "email" to datastore.email))
    }

    suspend fun markAsRead(conversationId: String, threadId: String) {
        service.markAsRead(datastore.beaconId, conversationId, threadId)
    }
}
