/*
 * Lists the home screen's actions and the states it can show: content with agents, an article
 * section that succeeded or failed, both together, or no home at all.
 */
package app.contactform.presentation

import app.agent.ui.AgentsUi
import beacon.sdk.core.impl.ui.model.HomeResult
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeInitData
import com.melvinia.beacon.model.FocusMode

internal sealed class HomeBeaconAction : MviAction {
    data class Init(val initData: HomeInitData?) : HomeBeaconAction()
    data class Load(val conversationId: String) : HomeBeaconAction()
    object Reset : HomeBeaconAction()
    data class SearchError(val term: String) : HomeBeaconAction()
    data class Search(val term: String, val limit: Int) : HomeBeaconAction()
    data class OpenArticle(val conversationId: String, val nextAction: String) : HomeBeaconAction()
    data class OpenLink(val url: String) : HomeBeaconAction()
}

internal sealed class HomeViewState : ViewState {
    data class Content(val title: String, val subtitle: String, val agents: AgentsUi) : HomeViewState()

    /**
     * Articles is itself a HomeViewState, so an article section can be emitted on its own as well
     * as inside Ready or Failed.
     */
    sealed class Articles : HomeViewState() {
        data class Success(val articles: List<ArticleApi>) : Articles()
        data class Error(val result: HomeResult) : Articles()
    }

    data class Ready(val content: Content, val articles: Articles, val focusMode: FocusMode) : HomeViewState()
    /**
     * Failed still carries the content and focus mode, so the title, subtitle and agents stay
     * available when only the articles failed.
     */
    data class Failed(val content: Content, val articlesError: Articles.Error, val focusMode: FocusMode) : HomeViewState()
    /**
     * Unavailable carries no content at all, unlike Failed.
     */
    object Unavailable : HomeViewState()
}
