/*
 * Keeps chat events in step between the remote chat API and the local database. An outgoing event
 * is first written locally through storeEvent, then uploaded by sendChatEvent, which marks the row
 * SENT or FAILED. An event from fetchEvent is stored as RECEIVED. storeEvent also saves the author
 * through userRepository and, for non-typing events, the event's attachments and unfurled media;
 * each of these saves refreshes the event's last-modified time. The other methods read, observe,
 * count or delete rows through eventDao.
 */
package app.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import timber.log.Timber

internal class ChatRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatSessionStore,
    private val eventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: ChatMapper
) {
    /**
     * Does nothing, and leaves the event untouched, when attachments is null or empty.
     */
    private fun saveAttachments(ev: ChatEventApi) {
        ev.attachments?.takeIf { it.isNotEmpty() }
            ?.let { insertAttachments(it, ev.id) }
    }

    private fun insertAttachments(
        list: List<ChatAttachmentApi>,
        eventId: String
    ) {
        list.map {
            mapper.toAttachmentDB(eventId, it)
        }.forEach {
            attachmentDao.insertAttachment(it)
        }
        // Runs once after every row is inserted, so the last-modified time changes once per batch.
        touchEvent(eventId)
    }

    /**
     * Only events still waiting to go out, or whose last upload failed, are sent, so a retry
     * passes FAILED again.
     */
    private fun shouldUpload(status: ChatEventStatus) = when (status) {
        ChatEventStatus.TO_UPLOAD, ChatEventStatus.FAILED -> true
        else -> false
    }

    private fun saveUnfurledMedia(ev: ChatEventApi) {
        ev.unfurledMedia.orEmpty().takeIf { it.isNotEmpty() }
            ?.let {
                Timber.d("saving unfurledMedia contains ${it.size}")
                upsertUnfurledMedia(it, ev.id)
            }
    }

    private fun upsertUnfurledMedia(
        list: List<UnfurledMediaApi>,
        eventId: String
    ) {
        list.map {
            mapper.toUnfurledMediaDB(eventId, it)
        }.forEach {
            unfurledMediaDao.upsert(it)
        }
        touchEvent(eventId)
    }

    fun countMessagesNotFromHelpbot(): Int {
        return eventDao.countSendOrReceivedMessagesNotFromHelpbot()
    }

    fun setEventAuthor(eventId: String, authorId: Long): Int {
        return eventDao.updateAuthor(eventId, authorId)
    }

    suspend fun sendEvent(
        ev: ChatEventApi,
        initialStatus: ChatEventStatus
    ) {
        storeEvent(ev, initialStatus)

        // The row is stored before the upload, so a failed upload still leaves it in the database
        // to be marked FAILED.
        if (shouldUpload(initialStatus)) {
            sendChatEvent(ev)
        }
    }

    suspend fun sendChatEvent(ev: ChatEventApi) {
        try {
            // Only the first attachment is uploaded and decides the route, and an event with
            // attachments sends no text body through sendMessage.
            val attachment = ev.attachments?.takeIf { it.isNotEmpty() }?.first()
            if (attachment != null) {
                sendAttachment(ev.id, attachment)
            } else {
                chatApiClient.sendMessage(chatDatastore.userToken, ev.id, ev.body)
                eventDao.updateStatus(ev.id, ChatEventStatus.SENT)
            }
        } catch (t: Throwable) {
            eventDao.updateStatus(ev.id, ChatEventStatus.FAILED)
            throw t
        }
    }

    suspend fun sendAttachment(eventId: String, attachment: ChatAttachmentApi) {
        // The upload runs before any deletion, so if it throws, the local event and attachment
        // stay in place.
        val evApi = chatApiClient.uploadAttachment(chatDatastore.userToken, attachment)
        // Replace the local event with the uploaded one and delete the previous attachment
        attachmentDao.delete(attachment.id)
        eventDao.deleteEvent(eventId)
        storeEvent(evApi, ChatEventStatus.SENT)
        // The server's first attachment takes over the local uri of the file that was uploaded,
        // which keeps the device copy linked after the id changes.
        evApi.attachments?.first()?.run {
            attachmentDao.updateLocalUri(id, attachment.localUri)
        }
    }

    suspend fun fetchEvent(eventId: String) {
        val evApi = chatApiClient.fetchEvent(eventId)
        storeEvent(evApi, ChatEventStatus.RECEIVED)
    }

    suspend fun fetchChatEvents() = chatApiClient.fetchEvents()

    fun storeEvent(
        event: ChatEventApi,
        status: ChatEventStatus
    ) {
        event.author?.let {
            userRepository.saveUser(it)
        }
        val eventDB = mapper.toEventDB(event, status)
        eventDao.upsert(eventDB)

        if (!event.isTypingEvent) {
            saveAttachments(event)
            saveUnfurledMedia(event)
        }
    }

    fun replaceEvent(
        event: ChatEventApi,
        status: ChatEventStatus,
        oldId: String
    ) {
        val eventDB = mapper.toEventDB(event, status)
        // Rewrites the row found by oldId with the new id and fields. Unlike storeEvent, it saves
        // no author and no unfurled media.
        eventDao.updateIsTypingEvent(
            eventDB.id,
            eventDB.body,
            eventDB.createdAt,
            eventDB.type,
            eventDB.status,
            oldId
        )
        saveAttachments(event)
    }

    fun deleteEvent(id: String) = eventDao.deleteEvent(id)

    suspend fun sendStoredEvent(eventId: String) {
        val event = eventDao.getEventWithAuthor(eventId)
        val apiEvent = mapper.toEventApi(event)
        sendChatEvent(apiEvent)
    }

    suspend fun refreshChats() {
        chatApiClient.refreshChats()
    }

    fun observeEvents(): LiveData<List<ChatEventDao.EventFull>> {
        // Drops any emission equal to the previous list, so observers are not called for unchanged
        // query results.
        return Transformations.distinctUntilChanged(eventDao.observeChatEventsWithAuthor())
    }

    fun clearEvents() {
        eventDao.deleteAllRows()
    }

    fun hasEvent(id: String) = eventDao.countWithId(id) > 0

    fun touchEvent(eventId: String) {
        eventDao.updateLastModified(eventId)
    }

    fun loadWaitingChatCreationEvents(): List<ChatEventDB> {
        return eventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)
    }

    fun findSubjectEvent(): ChatEventDB? {
        // Gives the first SUBJECT row the query returns, or null when none exists.
        return eventDao.loadChatEventsByStatus(ChatEventStatus.SUBJECT).firstOrNull()
    }
}
