/*
 * Sealed with two cases, so a when over them is exhaustive: an id alone, or link text plus a URL.
 */
package com.melvinia.beacon.model

/**
 * An article to suggest instead of the remote suggestions: a help article by id, or a link.
 */
sealed class SuggestedArticle {
    data class SuggestedArticleWithId(val id: String) : SuggestedArticle()
    data class SuggestedArticleWithLink(val text: String, val url: String) : SuggestedArticle()
}
