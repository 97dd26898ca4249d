/*
 * Records line items authored by the system user, such as the agent-assignment notice, as events
 * that are already received.
 */
package app.chat.event

import app.chat.ChatRepository
import app.chat.IdGenerator
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class SendSystemMessage(
    private val idGenerator: IdGenerator,
    private val chatEventRepository: ChatRepository
) {

    /**
     * Adds a line item authored by the system user under a new id.
     */
    fun sendLineItem(text: String) {
        val systemMessage = ChatEventApi(
            id = idGenerator.newId,
            type = ChatEventType.lineItem,
            body = text,
            author = DefaultUsers.SYSTEM_AUTHOR_API
        )

        // The event is stored with RECEIVED, the same status that incoming messages get. Nothing
        // catches a failure here, so it propagates to callers such as AgentAssignmentHandler.
        chatEventRepository.storeEvent(systemMessage, ChatEventStatus.RECEIVED)
    }
}
