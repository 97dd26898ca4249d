/*
 * Declares the docs endpoints as Retrofit calls and builds the service from a given OkHttp client.
 * Each method returns an unstarted Call, which the caller must execute or enqueue. Responses are
 * parsed by the shared Moshi converter.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BuildConfig
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface BeaconApiService {

    @GET
    fun suggestions(@Url url: String): Call<ArticleSuggestionsResponseApi>

    @GET("{beaconId}/docs/search")
    fun search(
        @Path("beaconId") beaconId: String?,
        @Query("query") query: String,
        @Query("page") page: Int
    ): Call<ArticleSearchResponseApi>

    /**
     * A null installId leaves the query parameter out, because Retrofit drops null query values.
     */
    @GET("{beaconId}/docs/articles/{articleId}")
    fun article(
        @Path("beaconId") beaconId: String?,
        @Path("articleId") articleId: String,
        @Query("installId") installId: String?
    ): Call<ArticleDetailsApi>

    companion object Factory {
        fun create(client: OkHttpClient): BeaconApiService = Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_API_URL)
            .client(client)
            .addConverterFactory(MoshiParser.converterFactory)
            .build()
            .create(BeaconApiService::class.java)
    }
}
