package app.chat.event

import app.chat.ChatRepository
import app.chat.Named
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal class ChatEnvelopeSender(
    private val chatApiClient: ChatApiClient,
    private val chatIdGenerator: Named,
    private val eventRepository: ChatRepository
) {

    suspend fun postEnvelope(
        events: List<TimelineEvent>,
        channel: String?
    ): ChatEnvelopeApi {
        // If there is no subject event, or its body is null, the subject is an empty string.
        val firstEvent = eventRepository.findSubjectEvent()
        val subject = firstEvent?.body ?: ""
        return chatApiClient.createChat(chatIdGenerator.label, subject, events, channel)
    }
}
