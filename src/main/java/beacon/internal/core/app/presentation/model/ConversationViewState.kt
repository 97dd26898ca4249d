/*
 * Holds what the conversation screen shows: its subject, thread info, list items and read state,
 * plus a ThreadItem for each message with its author and attachments.
 */
package beacon.internal.core.app.presentation.model

import com.melvinia.beacon.internal.domain.model.BeaconThreadAttachment
import com.melvinia.beacon.internal.domain.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.domain.model.BeaconThreadInfo
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem

internal data class ConversationViewState(
    val subject: String?,
    val threadInfo: BeaconThreadInfo,
    val items: List<ConversationListItem>,
    val isRead: Boolean,
    val hasMoreThreads: Boolean
)

/**
 * isRead and isFirst belong to a single message, apart from the screen-level isRead in
 * ConversationViewState.
 */
data class ThreadItem(
    val id: String,
    val body: String,
    val author: BeaconThreadAuthor,
    val createdAt: String,
    val attachments: List<BeaconThreadAttachment>,
    val isRead: Boolean,
    val isFirst: Boolean = false
)
