/*
 * This sealed ViewEvent has the same simple name as the base interface it implements, so the
 * supertype is written fully qualified; its object cases carry nothing.
 */
package com.melvinia.beacon.internal.presentation.ui.home

/** The conversation the home screen goes on with, as cached by the caller. */
internal data class HomeInitData(val conversationId: String)

/** The home screen's one-shot events. */
internal sealed class ViewEvent : com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent {
    object HideArticles : ViewEvent()
    data class HomeInit(val data: HomeInitData) : ViewEvent()
    object ClearArticles : ViewEvent()
    data class ArticlesError(val term: String) : ViewEvent()
    object HomeLoaded : ViewEvent()
}
