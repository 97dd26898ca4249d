/*
 * Turns MVI actions for one conversation screen into posted view states and view events: loading a
 * conversation, loading further thread pages, marking a thread read, and handing attachment
 * actions to a separate reducer. Each load launches on GlobalScope with an exception handler,
 * posts a progress state on the UI context, calls a use case on the IO context and posts what it
 * returns. Domain threads are flattened into ThreadItems, newest first, with each chat transcript
 * expanded into one item per event. The items are then wrapped as list items, and the older ones
 * are collapsed when a first-thread preview exists and the count reaches 20. loadConversation
 * stores conversationId, and markAsRead reads it, so a conversation must be loaded before any
 * thread is marked read.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import app.identify.ConversationResult
import app.identify.MarkConversationThreadAsReadUseCase
import app.identify.GetConversationThreadsUseCase
import app.identify.GetConversationUseCase
import app.identify.ThreadsPageResult
import beacon.internal.core.app.presentation.model.ConversationViewState
import beacon.internal.core.app.presentation.model.ThreadItem
import app.contactform.presentation.AttachmentsAction
import app.contactform.presentation.ConversationAction
import app.contactform.presentation.ConversationStateResult
import beacon.internal.core.app.presentation.reducer.attachment.AttachmentReducer
import beacon.internal.core.app.presentation.reducer.attachment.AttachmentsState
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversation
import com.melvinia.beacon.internal.domain.model.BeaconConversationThread
import com.melvinia.beacon.internal.domain.model.BeaconConversationThreadPreview
import com.melvinia.beacon.internal.domain.model.BeaconConversationType
import com.melvinia.beacon.internal.domain.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.domain.model.BeaconThreadInfo
import com.melvinia.beacon.internal.domain.model.BeaconTranscriptEvent
import com.melvinia.beacon.internal.domain.model.Page
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.base.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class ConversationReducer(
    private val getConversationUseCase: GetConversationUseCase,
    private val getConversationThreadsUseCase: GetConversationThreadsUseCase,
    private val markConversationThreadAsReadUseCase: MarkConversationThreadAsReadUseCase,
    private val attachmentReducer: AttachmentReducer,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * It is assigned inside loadConversation's coroutine, not when the action arrives. Being
     * lateinit, reading it in markAsRead before that coroutine has run throws.
     */
    lateinit var conversationId: String

    /**
     * An uncaught throwable in any coroutine launched on scope is logged and posted as a Failure
     * state, including one thrown by a use case or by the agent lookup below.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Timber.e(throwable, "CoroutineExceptionHandler Caught $throwable")
        postViewState(ViewState.Failure(throwable))
    }
    private val scope = GlobalScope + exceptionHandler

    /**
     * previousState is never consulted; each result comes from a use case or from the attachment
     * reducer. Refresh only dispatches the Expanded event and reloads nothing.
     */
    override fun onAction(action: MviAction, previousState: ViewState) {
        when (action) {
            is ConversationAction.LoadConversation -> loadConversation(action.conversationId)
            is ConversationAction.LoadPage -> loadPage(action.conversationId, action.page)
            is ConversationAction.MarkAsRead -> markAsRead(action.threadId)
            is ConversationAction.Refresh -> dispatchViewEvent(ConversationViewEvent.Expanded)
            is AttachmentsAction -> attachmentReducer.reduce(action) { state, _ ->
                postAttachmentsState(state)
            }
            else -> {
                // Actions this reducer does not handle still produce a state, so the screen leaves
                // any pending state.
                postViewState(ViewState.Ready)
            }
        }
    }

    /**
     * Builds the whole screen state from one fetched conversation. The subject falls back to the
     * first thread's formatted creation time when it is null or blank, so a subject of "  " shows
     * the date instead.
     */
    private fun toConversationState(
        conversation: BeaconConversation,
        isRead: Boolean
    ): ConversationViewState {
        val threadInfo = BeaconThreadInfo(
            conversation.id,
            conversation.firstThread.createdAt.formatForConversationTitle()
        )

        val threadItems = toThreadItems(conversation.threads)
        // The server's total thread count is compared with the number of threads already fetched
        // to decide whether more pages exist.
        val hasMorePages = Page.Utils.hasMorePages(conversation.threadCount, conversation.threads.size)
        val subject = if (conversation.subject.isNullOrBlank()) {
            conversation.firstThread.createdAt.formatForConversationTitle()
        } else {
            conversation.subject
        }
        return ConversationViewState(
            subject = subject,
            threadInfo = threadInfo,
            items = buildItems(threadItems, conversation.firstThread, conversation.threadCount),
            isRead = isRead,
            hasMoreThreads = hasMorePages
        )
    }

    /**
     * A null creator maps to Unknown. A thread written by the user counts as read whatever
     * customerViewed says.
     */
    private fun BeaconConversationThread.toThreadItem(): ThreadItem {
        val author = when {
            createdBy == null -> BeaconThreadAuthor.Unknown
            createdBy.isSelf -> BeaconThreadAuthor.Self
            else -> BeaconThreadAuthor.Customer(
                createdBy.initials,
                createdBy.name,
                createdBy.image
            )
        }

        return ThreadItem(
            id = id,
            body = body,
            author = author,
            createdAt = createdAt,
            attachments = attachments,
            isRead = if (author == BeaconThreadAuthor.Self) true else customerViewed
        )
    }

    /**
     * A preview carries no attachments and is always shown as read. A null id becomes an empty
     * string.
     */
    private fun BeaconConversationThreadPreview.toItem(): ThreadItem {
        val author = when {
            createdBy == null -> BeaconThreadAuthor.Unknown
            createdBy.isSelf -> BeaconThreadAuthor.Self
            else -> BeaconThreadAuthor.Customer(
                createdBy.initials,
                createdBy.name,
                createdBy.image
            )
        }

        return ThreadItem(
            id = id ?: "",
            body = preview,
            author = author,
            createdAt = createdAt,
            attachments = emptyList(),
            isRead = true
        )
    }

    /**
     * Every event item takes the parent chat thread's id, so all items from one transcript share
     * that id. A non-self author must appear in agents, or the !! throws.
     */
    private fun BeaconTranscriptEvent.toItem(
        threadId: String,
        agents: List<BeaconAgent>
    ): ThreadItem {
        val author = if (!this.author.isSelf) {
            val agent = agents.find { it.id == this.author.id }!!
            BeaconThreadAuthor.Customer(agent.initials, agent.name, agent.image)
        } else {
            BeaconThreadAuthor.Self
        }
        return ThreadItem(
            id = threadId,
            body = body,
            author = author,
            createdAt = createdAt,
            isRead = true,
            attachments = attachments
        )
    }

    /**
     * Threads are sorted newest first. A MESSAGE thread gives one item, and a CHAT thread gives
     * its events newest first; other types are dropped. For example, message A at t3 and chat B at
     * t2 with events e1 at t1 and e2 at t2 give [A, e2, e1].
     */
    private fun toThreadItems(list: List<BeaconConversationThread>): List<ThreadItem> {
        return list
            .sortedByDescending { it.createdAt }
            .fold(mutableListOf<ThreadItem>()) { acc, thread ->
                when (thread.type) {
                    BeaconConversationType.MESSAGE -> acc.add(thread.toThreadItem())
                    BeaconConversationType.CHAT -> {
                        val transcript = thread.transcript
                        // A chat thread without a transcript contributes no items.
                        if (transcript != null) {
                            val agents = transcript.agents
                            acc.addAll(transcript.events
                                .sortedByDescending { it.createdAt }
                                .map { it.toItem(thread.id, agents) }
                            )
                        }
                    }
                    else -> Unit
                }
                // fold needs the accumulator back on every step. The Boolean from add and addAll
                // inside the when is discarded.
                acc
            }
            .apply {
                // Only the newest item after flattening is flagged isFirst. An empty list is
                // skipped so that index 0 is never read.
                if (this.isNotEmpty()) {
                    this[0] = this[0].copy(isFirst = true)
                }
            }
    }

    /**
     * Besides building the list, this posts either the Collapsed or the Expanded view event every
     * time it is called.
     */
    private fun buildItems(
        items: List<ThreadItem>,
        preview: BeaconConversationThreadPreview? = null,
        totalThreads: Int = 0
    ): List<ConversationListItem> {
        // The larger of the loaded item count and the server total is used, so 8 loaded items with
        // threadCount 25 gives 25 and qualifies for collapsing. Transcript events also count
        // toward the item count.
        val originalThreadCount = max(items.size, totalThreads)

        // Long conversations show the first 5 threads, collapse the rest and end with the preview
        return if (preview != null && originalThreadCount >= 20) {
            postViewEvent(ConversationViewEvent.Collapsed)
            val regularItems = mutableListOf<ConversationListItem>()
            val collapsedItems = mutableListOf<ConversationListItem.Item>()

            // With 12 items, indices 0 to 4 stay visible and 5 to 11 go into one Collapsed entry.
            // That entry and the preview follow, giving 7 entries.
            items.forEachIndexed { index, item ->
                val listItem = ConversationListItem.Item(item)
                if (index < 5) {
                    regularItems += listItem
                } else {
                    collapsedItems += listItem
                }
            }

            regularItems += ConversationListItem.Collapsed(items = collapsedItems)
            regularItems += ConversationListItem.Item(preview.toItem())
            regularItems
        } else {
            postViewEvent(ConversationViewEvent.Expanded)
            items.map { ConversationListItem.Item(item = it) }
        }
    }

    /**
     * Posts Empty before fetching. The page is passed on as PageLoaded with the new items and
     * addedItemCount, not merged here. buildItems gets no preview, so a page is never collapsed
     * and always posts Expanded from within the IO context.
     */
    private fun loadPage(conversationId: String, page: Int) {
        scope.launch(uiContext) {
            postViewState(ViewState.Empty)
            // A failed page fetch becomes UnhandledFailure carrying its throwable, and is posted
            // like a success.
            val result = withContext(ioContext) {
                return@withContext when (val result =
                    getConversationThreadsUseCase.getThreads(conversationId, page)) {
                    is ThreadsPageResult.ThreadsPageSuccess -> {
                        val nextItems = toThreadItems(result.threads.items)
                        val updatedItems = buildItems(nextItems)
                        ConversationStateResult.PageLoaded(updatedItems, result.addedItemCount)
                    }
                    is ThreadsPageResult.ThreadsPageFailure -> ViewState.UnhandledFailure(result.throwable)
                }
            }
            postViewState(result)
        }
    }

    private fun loadConversation(id: String) {
        scope.launch(uiContext) {
            conversationId = id

            postViewState(ViewState.Loading)
            val result = withContext(ioContext) {
                // The use case's wasAlreadyRead becomes the state's isRead. A failure is wrapped
                // as Failed with its error rather than thrown.
                return@withContext when (val result = getConversationUseCase.getConversation(id)) {
                    is ConversationResult.ConversationSuccess -> ConversationStateResult.Loaded(
                        toConversationState(result.conversation, result.wasAlreadyRead)
                    )
                    is ConversationResult.ConversationFailure -> ConversationStateResult.Failed(result.error)
                }
            }
            postViewState(result)
        }
    }

    /**
     * Runs on the IO context and posts no state on success. A throwable from the use case reaches
     * the exception handler and becomes a Failure state.
     */
    private fun markAsRead(threadId: String) {
        scope.launch(ioContext) {
            markConversationThreadAsReadUseCase.markAsRead(conversationId, threadId)
        }
    }

    /**
     * Attachment states go out through the same view state channel as conversation states.
     */
    private fun postAttachmentsState(state: AttachmentsState) = postViewState(state)

    companion object
}
