/*
 * Fetches chat events and keeps only the messages written by someone other than the current
 * customer. Each kept event is recorded with RECEIVED status. A failure in fetching, in the
 * customer lookup or in recording goes to the error handler instead of reaching the caller.
 */
package app.chat.event

import app.chat.ChatRepository
import app.chat.ChatEnvelopeRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler

internal class ReceiveChatEvents(
    private val chatRepository: ChatEnvelopeRepository,
    private val eventRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun receiveEvents() {
        try {
            val events = eventRepository.fetchChatEvents()
            val customer = chatRepository.getCustomer()
            val receivedEvents = events.filter { it.isForeignMessage(customer.id) }

            receivedEvents.forEach { eventRepository.sendEvent(it, ChatEventStatus.RECEIVED) }
        } catch (error: Throwable) {
            chatErrorHandler.onFetchFailed(error)
        }
    }

    private fun ChatEventApi.isForeignMessage(expectedCustomerId: Long): Boolean {
        // Non-message types are always dropped. A message whose author is null counts as foreign,
        // because a null id never equals the customer id.
        return type == ChatEventType.message && author?.id != expectedCustomerId
    }
}
