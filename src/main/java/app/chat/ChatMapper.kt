/*
 * Pure conversions with no state of their own. API events, attachments and media become database
 * rows tied to their event id. Stored events with their author and attachments become API events
 * again, and stored users become API users or the chat screen's agent.
 */
package app.chat

import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent

/** Maps chat data between the API, the local database and the chat screen. */
internal class ChatMapper {

    fun toAttachmentDB(eventId: String, attachment: ChatAttachmentApi) = with(attachment) {
        AttachmentDB(id, eventId, fileName, url, sizeInBytes, dataType, localUri)
    }

    fun toUnfurledMediaDB(eventId: String, media: UnfurledMediaApi) =
        UnfurledMediaDB(media.id, eventId, media.url, media.title)

    /**
     * The author is kept only as its id, which is null for an event without an author; the status
     * comes from the caller.
     */
    fun toEventDB(event: ChatEventApi, status: ChatEventStatus) =
        ChatEventDB(event.id, event.body, event.createdAt, event.type, status, event.author?.id)

    /** Events this device sent, whatever their upload state, are the customer's. */
    fun toEventApi(eventFull: EventFull): ChatEventApi = with(eventFull.event) {
        // Any status other than RECEIVED marks the author as the customer, so an agent's event
        // must be stored as RECEIVED to map back with isCustomer false.
        ChatEventApi(
            id = id,
            type = type,
            body = body,
            author = eventFull.author?.let { toUserApi(it, isCustomer = status != ChatEventStatus.RECEIVED) },
            attachments = eventFull.attachments.map {
                ChatAttachmentApi(it.id, it.fileName, it.url, it.sizeInBytes, it.dataType, localUri = it.localUri)
            },
            createdAt = createdAt
        )
    }

    /**
     * An envelope whose customer has no id is stored with customer id 0.
     */
    fun toChatEnvelopeDB(envelope: ChatEnvelopeApi) =
        ChatEnvelopeDB(envelope.id, envelope.customer.id ?: 0L, envelope.agent?.id, envelope.isEnded)

    fun toUserApi(user: UserDB, isCustomer: Boolean): UserApi? =
        UserApi(user.id, user.displayName, user.photo, isCustomer)

    /**
     * A user without an id is stored with id 0, the same default the envelope uses for a customer
     * without an id.
     */
    fun toUserDB(user: UserApi) = UserDB(user.id ?: 0L, user.displayName, user.photo)

    fun toAgent(agent: UserDB): Agent {
        val name = agent.displayName.orEmpty()
        // Takes the first letter of at most the first two non-blank words, upper-cased. "jo  ann
        // lee" splits into "jo", "", "ann" and "lee"; the blank piece is dropped, giving "JA". A
        // missing name gives an empty string.
        val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
        return Agent(name, initials, agent.photo)
    }
}
