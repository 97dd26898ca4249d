/*
 * Wraps three ApiClient calls for the conversation screen: the whole conversation, one page of
 * threads, and marking a thread read. The first two turn any Exception into a failure result
 * instead of throwing, while markAsRead lets errors through.
 */
package app.identify

import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.domain.model.BeaconConversation
import com.melvinia.beacon.internal.domain.model.BeaconConversationThread
import com.melvinia.beacon.internal.domain.model.Page

internal sealed class ConversationResult {
    /** wasAlreadyRead: every thread had been seen before this load. */
    data class ConversationSuccess(val conversation: BeaconConversation, val wasAlreadyRead: Boolean) : ConversationResult()
    data class ConversationFailure(val error: Throwable) : ConversationResult()
}

internal sealed class ThreadsPageResult {
    data class ThreadsPageSuccess(val threads: Page<BeaconConversationThread>, val addedItemCount: Int) : ThreadsPageResult()
    data class ThreadsPageFailure(val throwable: Throwable) : ThreadsPageResult()
}

internal class GetConversationUseCase(private val apiClient: ApiClient) {
    suspend fun getConversation(id: String): ConversationResult = try {
        // A conversation with no threads counts as already read, because all is true on an empty
        // list.
        apiClient.conversation(id).let { ConversationResult.ConversationSuccess(it, it.threads.all { thread -> thread.customerViewed }) }
    } catch (e: Exception) {
        ConversationResult.ConversationFailure(e)
    }
}

internal class GetConversationThreadsUseCase(private val apiClient: ApiClient) {
    suspend fun getThreads(conversationId: String, page: Int): ThreadsPageResult = try {
        // The added count is the size of this page's items, so an empty page reports 0.
        apiClient.threads(conversationId, page).let { ThreadsPageResult.ThreadsPageSuccess(it, it.items.size) }
    } catch (e: Exception) {
        ThreadsPageResult.ThreadsPageFailure(e)
    }
}

internal class MarkConversationThreadAsReadUseCase(private val apiClient: ApiClient) {
    suspend fun markAsRead(conversationId: String, threadId: String) = apiClient.markAsRead(conversationId, threadId)
}
