/*
 * Models the article lists the docs calls return and turns raw suggestions into the sealed article
 * types. Search results arrive already as previews. Suggestions pass through
 * BeaconArticlesSuggestionConverter, which picks the subtype from the type field.
 */
package com.melvinia.beacon.internal.core.model

/**
 * A help article as listed: a docs article with its preview text, or an external link.
 */
sealed class ArticleApi {
    abstract val id: String
    abstract val title: String

    data class ArticleDocPreview(
        override val id: String,
        override val title: String,
        val preview: String?
    ) : ArticleApi()

    data class ArticleLink(
        override val id: String,
        override val title: String,
        val url: String
    ) : ArticleApi()
}

data class ArticleDetailsApi(val id: String, val title: String, val text: String)

data class ArticleSearchResponseApi(val items: List<ArticleApi.ArticleDocPreview>?)

data class ArticleSuggestionsResponseApi(val items: List<ArticleSuggestionApi>?)

/**
 * A suggestion as the docs server sends it; type "link" marks an external link.
 */
data class ArticleSuggestionApi(
    val id: String,
    val type: String?,
    val title: String,
    val preview: String?,
    val url: String?
)

class BeaconArticlesSuggestionConverter {
    fun map(suggestion: ArticleSuggestionApi): ArticleApi = with(suggestion) {
        // Only the exact string "link" makes a link, with an empty url when none was sent. Any
        // other type, null included, becomes a preview.
        if (type == "link") ArticleApi.ArticleLink(id, title, url ?: "")
        else ArticleApi.ArticleDocPreview(id, title, preview)
    }
}
