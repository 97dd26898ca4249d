/*
 * Returns a new list of extra Moshi adapter factories on each call.
 */
package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.SuggestedArticle
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

/**
 * Adapters the reflective Kotlin factory can't supply: the sealed suggestion overrides, told
 * apart by a "type" field.
 */
object BeaconCoreMoshiAdapters {
    /**
     * The JSON "type" value picks the subclass: "id" reads a SuggestedArticleWithId and "link"
     * reads a SuggestedArticleWithLink. No default is set, so any other label fails parsing.
     */
    fun get(): List<JsonAdapter.Factory> = listOf(
        PolymorphicJsonAdapterFactory.of(SuggestedArticle::class.java, "type")
            .withSubtype(SuggestedArticle.SuggestedArticleWithId::class.java, "id")
            .withSubtype(SuggestedArticle.SuggestedArticleWithLink::class.java, "link")
    )
}
