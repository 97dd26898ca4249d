/*
 * Defines the actions the conversation screen sends and the results it can get back: a whole
 * conversation loaded, one more page of list items, or a failure.
 */
package app.contactform.presentation

import beacon.internal.core.app.presentation.model.ConversationViewState
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem

internal sealed class ConversationAction : MviAction {
    data class LoadConversation(val conversationId: String) : ConversationAction()
    data class LoadPage(val conversationId: String, val page: Int) : ConversationAction()
    data class MarkAsRead(val threadId: String) : ConversationAction()
    object Refresh : ConversationAction()
}

internal sealed class ConversationStateResult : ViewState {
    data class Loaded(val state: ConversationViewState) : ConversationStateResult()
    data class Failed(val error: Throwable) : ConversationStateResult()
    /**
     * In GetConversationThreadsUseCase the matching count is the number of items on the fetched
     * page, so an empty page adds 0.
     */
    data class PageLoaded(val items: List<ConversationListItem>, val addedItemCount: Int) : ConversationStateResult()
}
