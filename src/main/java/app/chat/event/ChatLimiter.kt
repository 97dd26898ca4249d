package app.chat.event

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.mvi.base.b
import com.melvinia.beacon.internal.presentation.ui.chat.j.g
import com.melvinia.beacon.internal.presentation.ui.chat.p.c
import com.melvinia.beacon.internal.presentation.ui.chat.p.d

class ChatLimiter {
    // Counts sent or received messages that are not flagged by p()
    private fun countPendingMessages(messages: List<c>) = messages
        .filterIsInstance<d>()
        .filterNot { it.c() != ChatEventStatus.RECEIVED && it.c() != ChatEventStatus.SENT || it.p() }
        .count()

    /**
     * Once 20 or more qualifying messages exist, g.a is returned and block never runs; below that,
     * block's result is returned.
     */
    suspend fun runIfUnderLimit(messages: List<c>, block: suspend () -> b): b =
        if (countPendingMessages(messages) >= MAX_PENDING_CHAT_MESSAGES) {
            g.a
        } else {
            block()
        }

    companion object {
        private const val MAX_PENDING_CHAT_MESSAGES = 20
    }
}
