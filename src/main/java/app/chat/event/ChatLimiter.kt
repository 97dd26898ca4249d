package app.chat.event

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.mvi.base.ActionResult
import com.melvinia.beacon.internal.presentation.ui.chat.j.ChatSendResult
import com.melvinia.beacon.internal.presentation.ui.chat.p.MessageItem
import com.melvinia.beacon.internal.presentation.ui.chat.p.TranscriptItem

class ChatLimiter {
    // Counts sent or received messages that are not flagged by isSystemMessage()
    private fun countPendingMessages(messages: List<TranscriptItem>) = messages
        .filterIsInstance<MessageItem>()
        .filterNot { it.status() != ChatEventStatus.RECEIVED && it.status() != ChatEventStatus.SENT || it.isSystemMessage() }
        .count()

    /**
     * Once 20 or more qualifying messages exist, ChatSendResult.MessageLimitReached is returned and block never
     * runs; below that, block's result is returned.
     */
    suspend fun runIfUnderLimit(messages: List<TranscriptItem>, block: suspend () -> ActionResult): ActionResult =
        if (countPendingMessages(messages) >= MAX_PENDING_CHAT_MESSAGES) {
            ChatSendResult.MessageLimitReached
        } else {
            block()
        }

    companion object {
        private const val MAX_PENDING_CHAT_MESSAGES = 20
    }
}
