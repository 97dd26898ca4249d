/*
 * Creates a chat on the server from a batch of timeline events. It uses a fresh id from the id
 * generator and takes the subject from the repository's subject event.
 */
package app.chat.event

import app.chat.ChatRepository
import app.chat.IdGenerator
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal class ChatEnvelopeSender(
    private val chatApiClient: ChatApiClient,
    private val idGenerator: IdGenerator,
    private val eventRepository: ChatRepository
) {

    suspend fun postEnvelope(
        events: List<TimelineEvent>,
        channel: String?
    ): ChatEnvelopeApi {
        val subjectEvent = eventRepository.findSubjectEvent()
        // With no subject event, or one whose body is null, the subject sent is an empty string.
        val subject = subjectEvent?.body ?: ""
        return chatApiClient.createChat(idGenerator.newId, subject, events, channel)
    }
}
