/*
 * Fetches help-docs data synchronously. Each method builds a request from the datastore's
 * beaconId, plus installId for articles, and runs it with execute() on the calling thread. It
 * returns the body, or throws HttpException when the response is not 2xx. Suggestions are
 * requested by absolute URL and each item is mapped into ArticleApi, while search and article
 * lookups return the service models as they come. A missing body gives an empty list for the list
 * calls and null for getArticleById.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BuildConfig
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import retrofit2.HttpException

class CoreApiClient(
    val datastore: BeaconDatastore,
    private val coreApiService: BeaconApiService
) {
    /**
     * The %s slot is filled with beaconId; for example, beaconId "abc" gives
     * BASE_API_CLOUD_FRONT_URL followed by "abc/docs/suggestions".
     */
    private val SUGGESTIONS_URL = BuildConfig.BASE_API_CLOUD_FRONT_URL + "%s/docs/suggestions"
    private val articlesSuggestionConverter: BeaconArticlesSuggestionConverter =
        BeaconArticlesSuggestionConverter()

    fun getSuggestions(): List<ArticleApi> {
        val beaconId: String? = datastore.beaconId
        val suggestionsUrl: String =
            String.format(SUGGESTIONS_URL, beaconId)
        val response =
            coreApiService.suggestions(suggestionsUrl).execute()
        if (response.isSuccessful()) {
            val body: ArticleSuggestionsResponseApi? = response.body()
            val items: List<ArticleSuggestionApi>? = body?.items
            // A missing body or missing items give an empty list instead of an error.
            return (items ?: emptyList()).map { articlesSuggestionConverter.map(it) }
        } else {
            throw HttpException(response)
        }
    }

    fun searchArticles(query: String): List<ArticleApi.ArticleDocPreview> {
        val beaconId: String? = datastore.beaconId
        val response =
            coreApiService.search(beaconId, query, FIRST_PAGE).execute()
        if (response.isSuccessful()) {
            val body: ArticleSearchResponseApi? = response.body()
            return body?.items ?: emptyList()
        } else {
            throw HttpException(response)
        }
    }

    fun getArticleById(articleId: String): ArticleDetailsApi? {
        val response =
            coreApiService.article(
                datastore.beaconId,
                articleId,
                datastore.installId
            ).execute()
        if (response.isSuccessful()) {
            return response.body()
        } else {
            throw HttpException(response)
        }
    }

    companion object {
        const val FIRST_PAGE = 1
    }
}
