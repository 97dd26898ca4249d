/*
 * Turns HomeBeaconAction actions into view states and one-off view events for the home screen.
 * onAction routes each action to a handler. Loading and searching run in coroutines on a global
 * scope that carries an exception handler; each call to a use case moves to ioContext, and
 * publishing moves back to uiContext. homeConfig is assigned only by loadHomeConfig and read by
 * publishHomeState, which uses it to choose between the agents, articles and full layouts. A
 * config must therefore be loaded before any HomeResult is published.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import app.chat.state.ChatState
import beacon.sdk.core.impl.domain.home.HomeInitUseCase
import beacon.sdk.core.impl.domain.home.search.SearchArticlesUseCase
import beacon.sdk.core.impl.ui.model.HomeConfig
import beacon.sdk.core.impl.ui.model.HomeResult
import app.agent.ui.toAgentsUi
import app.contactform.presentation.HomeBeaconAction
import app.contactform.presentation.HomeViewState
import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.base.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.model.FocusMode
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * uiContext and ioContext default to Main and IO, and every coroutine here switches between just
 * these two contexts.
 */
internal class HomeReducer(
    private val homeInitUseCase: HomeInitUseCase,
    private val searchArticlesUseCase: SearchArticlesUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    private val chatState: ChatState,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Registered under the CoroutineExceptionHandler key so that it is found in the scope's
     * context. An uncaught exception from a launched coroutine is logged and posted as
     * ViewState.Failure through the owning reducer.
     */
    private class ExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val reducer: HomeReducer
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            reducer.postViewState(
                ViewState.Failure(exception)
            )
        }
    }

    private val exceptionHandler: CoroutineExceptionHandler =
        ExceptionHandler(CoroutineExceptionHandler, this)
    /**
     * GlobalScope has no job, so these coroutines are not tied to the reducer's lifetime. The
     * added handler catches what escapes them, such as a use-case exception in loadHome that is
     * not caught by runCatching.
     */
    private val scope = GlobalScope + exceptionHandler


    /**
     * Assigned only after a successful loadHomeConfig. Reading it earlier throws
     * UninitializedPropertyAccessException, which handleHomeInit avoids by checking isInitialized.
     */
    lateinit var homeConfig: HomeConfig

    private fun publishHomeState(result: HomeResult) {
        when (val config = homeConfig) {
            is HomeConfig.Agents -> {
                setViewState(HomeViewState.Content(config.title, config.subtitle, config.agents.toAgentsUi()))
            }
            is HomeConfig.Articles -> {
                // Loading and Loaded both show the configured articles. Any other result, for
                // example SearchAll, is wrapped in Articles.Error.
                val articleViewState = if (result == HomeResult.Loading || result == HomeResult.Loaded) {
                    HomeViewState.Articles.Success(config.articles)
                } else {
                    HomeViewState.Articles.Error(result)
                }
                setViewState(articleViewState)
            }
            is HomeConfig.Full -> {
                val content = HomeViewState.Content(
                    config.title,
                    config.subtitle,
                    config.agents.toAgentsUi()
                )
                val viewState = when (result) {
                    // Loading keeps config.focusMode, while Loaded resets it to FocusMode.NEUTRAL.
                    // Every other result gives Failed with the same title, subtitle and agents
                    // content.
                    HomeResult.Loading -> HomeViewState.Ready(content, HomeViewState.Articles.Success(config.articles), config.focusMode)
                    HomeResult.Loaded -> HomeViewState.Ready(content, HomeViewState.Articles.Success(config.articles), FocusMode.NEUTRAL)
                    else -> HomeViewState.Failed(content, HomeViewState.Articles.Error(result), config.focusMode)
                }
                setViewState(viewState)
            }
        }
    }

    /**
     * previousState is not consulted, and each action maps to exactly one handler.
     */
    override fun onAction(action: MviAction, previousState: ViewState) {
        when (action) {
            is HomeBeaconAction.Init -> handleHomeInit(action.initData)
            is HomeBeaconAction.Load -> loadHome(action.conversationId)
            is HomeBeaconAction.Reset -> dispatchHomeLoaded()
            is HomeBeaconAction.SearchError -> dispatchSearchError(action.term)
            is HomeBeaconAction.Search -> launchSearch(action.term, action.limit)
            is HomeBeaconAction.OpenArticle -> openArticle(action.conversationId, action.nextAction)
            is HomeBeaconAction.OpenLink -> openExternalLink(action.url)
        }
    }

    private fun handleHomeInit(cachedConversationId: HomeInitData?) {
        // Before any config has loaded, Init only posts Idle. After that it sends events:
        // HideArticles first when the config is Full, then HomeInit when a cached id was given.
        if (::homeConfig.isInitialized) {
            if (homeConfig is HomeConfig.Full) {
                dispatchViewEvent(ViewEvent.HideArticles)
            }
            if (cachedConversationId != null) {
                dispatchViewEvent(ViewEvent.HomeInit(cachedConversationId))
            }
        } else {
            postViewState(
                ViewState.Idle
            )
        }
    }

    private fun dispatchSearchError(term: String) {
        if (homeConfig is HomeConfig.Full) {
            dispatchViewEvent(ViewEvent.ClearArticles)
        }
        dispatchViewEvent(ViewEvent.ArticlesError(term))
    }

    private fun dispatchSearchResult(term: String, limit: Int) {
        // A limit above 1 picks the unfiltered variant. For example, limit 5 gives
        // SearchResultsAll, while limit 1 or 0 gives SearchResults(term).
        val viewEvent = if (limit > 1) {
            HomeResult.SearchResultsAll
        } else {
            HomeResult.SearchResults(term)
        }
        publishHomeState(viewEvent)
    }

    private fun dispatchSearch(term: String, limit: Int) {
        val viewEvent = if (limit > 1) {
            HomeResult.SearchAll
        } else {
            HomeResult.Search(term)
        }
        publishHomeState(viewEvent)
    }

    private fun dispatchHomeLoaded() {
        val viewEvent = HomeResult.Loaded
        publishHomeState(viewEvent)
    }

    private fun openExternalLink(url: String) {
        externalLinkHandler.open(url)
    }

    private fun loadHome(conversationId: String) {
        // Loading is posted on uiContext before the config fetch moves to ioContext. The home
        // state is published only when loadHomeConfig returns true, because its failure paths have
        // already posted their own state.
        scope.launch(uiContext) {
            postViewState(ViewState.Loading)
            withContext(ioContext) {
                val loaded = loadHomeConfig(conversationId)
                if (loaded) {
                    withContext(uiContext) {
                        publishHomeState(HomeResult.Loading)
                    }
                }
            }
        }
    }

    private fun launchSearch(term: String, filtered: Int) {
        scope.launch(uiContext) {
            // The in-progress search state is published before the call, so the UI shows it while
            // ioContext runs the search. Any Exception from the search becomes the matching
            // SearchResults state instead of reaching the scope's handler.
            dispatchSearch(term, filtered)
            try {
                val result = withContext(ioContext) {
                    searchArticlesUseCase.search(term, filtered)
                }
                publishHomeState(result)
            } catch (error: Exception) {
                dispatchSearchResult(term, filtered)
            }
        }
    }

    private fun openArticle(conversationId: String, nextAction: String) {
        // Loading is posted synchronously, before the coroutine starts. The config is then
        // reloaded and the Loading home state published. After that, nextAction is used as the
        // search term and its result is published, with each publish on uiContext.
        postViewState(ViewState.Loading)
        scope.launch(ioContext) {
            if (!loadHomeConfig(conversationId)) {
                return@launch
            }
            withContext(uiContext) {
                publishHomeState(HomeResult.Loading)
            }
            val result = withContext(ioContext) {
                searchArticlesUseCase.search(nextAction)
            }
            withContext(uiContext) {
                publishHomeState(result)
            }
        }
    }

    // Loads and stores the home config; returns false when it was not loaded.
    private suspend fun loadHomeConfig(conversationId: String): Boolean {
        val result = runCatching {
            // While a chat is active, the home load is skipped. HomeLoaded is sent on uiContext,
            // and the non-local return leaves loadHomeConfig with false without assigning
            // homeConfig.
            if (chatState.isChatActive()) {
                withContext(uiContext) {
                    dispatchViewEvent(ViewEvent.HomeLoaded)
                }
                return false
            }
            homeInitUseCase.load(conversationId)
        }
        // Only a successful load assigns homeConfig. SDKInitException becomes
        // HomeViewState.Unavailable and any other failure becomes ViewState.Failure, and both
        // return false.
        homeConfig = result.getOrElse {
            if (it is SDKInitException) {
                postViewState(
                    HomeViewState.Unavailable
                )
            } else {
                postViewState(
                    ViewState.Failure(it)
                )
            }
            return false
        }

        // Reached only after homeConfig holds the newly loaded config.
        return true
    }
}
