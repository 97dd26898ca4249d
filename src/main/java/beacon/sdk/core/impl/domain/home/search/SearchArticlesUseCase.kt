/*
 * Both overloads run the same search and wrap the hits in Found together with the term.
 */
package beacon.sdk.core.impl.domain.home.search

import beacon.sdk.core.impl.ui.model.HomeResult
import com.melvinia.beacon.internal.core.api.CoreApiClient

/** Searches the help articles; limit caps the hits kept. */
internal class SearchArticlesUseCase(private val coreApiClient: CoreApiClient) {
    /**
     * take keeps at most limit hits: 3 hits with limit 5 stay 3, and limit 0 gives an empty list.
     */
    fun search(term: String, limit: Int): HomeResult = HomeResult.Found(term, coreApiClient.searchArticles(term).take(limit))

    fun search(term: String): HomeResult = HomeResult.Found(term, coreApiClient.searchArticles(term))
}
