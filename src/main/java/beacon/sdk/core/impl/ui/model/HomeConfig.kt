/*
 * HomeInitUseCase returns one HomeConfig variant depending on which features are enabled.
 * HomeResult tracks the article section through loading, loaded and search states.
 */
package beacon.sdk.core.impl.ui.model

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.FocusMode

/** What the home screen offers: agents to talk to, articles, or both. */
sealed class HomeConfig {
    data class Agents(val title: String, val subtitle: String, val agents: List<BeaconAgent>) : HomeConfig()
    /**
     * Articles carries no title or subtitle, unlike Agents and Full.
     */
    data class Articles(val articles: List<ArticleApi>) : HomeConfig()
    /**
     * Full is the only variant that carries a focus mode.
     */
    data class Full(
        val title: String,
        val subtitle: String,
        val agents: List<BeaconAgent>,
        val articles: List<ArticleApi>,
        val focusMode: FocusMode
    ) : HomeConfig()
}

/** Where the home screen's articles stand. */
sealed class HomeResult {
    object Loading : HomeResult()
    object Loaded : HomeResult()
    object SearchAll : HomeResult()
    object SearchResultsAll : HomeResult()
    /**
     * Search and SearchResults each name one term, while SearchAll and SearchResultsAll carry
     * none.
     */
    data class Search(val term: String) : HomeResult()
    data class SearchResults(val term: String) : HomeResult()
    /** The articles a search for term found. */
    data class Found(val term: String, val articles: List<ArticleApi>) : HomeResult()
}
