/*
 * Defines the Room queries behind the local chat store: events with their authors and attachments,
 * plus envelopes, users and unfurled media. Writers insert rows or patch them by id. Readers get
 * events ordered by creation time, either once or as LiveData that updates when the tables change.
 * Tables are linked only by matching ids: authorId to chat_users.id and eventId to chat_events.id.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Transaction
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

@Dao
abstract class ChatEventDao {

    /** An event with its author and attachments. */
    data class EventFull(
        @Embedded val event: ChatEventDB,
        @Relation(parentColumn = "authorId", entityColumn = "id") val author: UserDB?,
        @Relation(parentColumn = "id", entityColumn = "eventId") val attachments: List<AttachmentDB> = emptyList()
    )

    /**
     * Counts message events that are SENT or RECEIVED and whose author is not SYSTEM_AUTHOR_ID. An
     * event with no author still counts.
     */
    @Query(
        "SELECT COUNT(*) FROM chat_events WHERE type = 'message' AND status IN ('SENT', 'RECEIVED')" +
            " AND (authorId IS NULL OR authorId != ${DefaultUsers.SYSTEM_AUTHOR_ID})"
    )
    abstract fun countSendOrReceivedMessagesNotFromHelpbot(): Int

    /**
     * Returns the number of rows changed, which is 0 when no event has that id.
     */
    @Query("UPDATE chat_events SET authorId = :authorId WHERE id = :eventId")
    abstract fun updateAuthor(eventId: String, authorId: Long): Int

    @Query("UPDATE chat_events SET status = :status WHERE id = :id")
    abstract fun updateStatus(id: String, status: ChatEventStatus)

    @Query("DELETE FROM chat_events WHERE id = :id")
    abstract fun deleteEvent(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun upsert(event: ChatEventDB)

    /**
     * Rewrites a row under a new id in place. The row keeps its authorId and lastModified, while
     * id, body, createdAt, type and status take the new values. Nothing happens if oldId is not
     * stored.
     */
    @Query(
        "UPDATE chat_events SET id = :id, body = :body, createdAt = :createdAt, type = :type, status = :status" +
            " WHERE id = :oldId"
    )
    abstract fun updateIsTypingEvent(
        id: String,
        body: String?,
        createdAt: Long,
        type: ChatEventType,
        status: ChatEventStatus,
        oldId: String
    )

    @Transaction
    @Query("SELECT * FROM chat_events WHERE id = :id")
    abstract fun getEventWithAuthor(id: String): EventFull

    /**
     * Room runs this query again and posts a new list whenever the observed tables change.
     */
    @Transaction
    @Query("SELECT * FROM chat_events ORDER BY createdAt")
    abstract fun observeChatEventsWithAuthor(): LiveData<List<EventFull>>

    @Query("DELETE FROM chat_events")
    abstract fun deleteAllRows()

    @Query("SELECT COUNT(*) FROM chat_events WHERE id = :id")
    abstract fun countWithId(id: String): Int

    /**
     * Stamps the event with the current wall-clock time in milliseconds.
     */
    fun updateLastModified(eventId: String) = updateLastModified(eventId, System.currentTimeMillis())

    @Query("UPDATE chat_events SET lastModified = :time WHERE id = :eventId")
    abstract fun updateLastModified(eventId: String, time: Long)

    @Query("SELECT * FROM chat_events WHERE status = :status ORDER BY createdAt")
    abstract fun loadChatEventsByStatus(status: ChatEventStatus): List<ChatEventDB>
}

@Dao
interface AttachmentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAttachment(attachment: AttachmentDB)

    @Query("DELETE FROM chat_attachments WHERE id = :id")
    fun delete(id: String)

    @Query("UPDATE chat_attachments SET localUri = :localUri WHERE id = :id")
    fun updateLocalUri(id: String, localUri: Uri?)
}

@Dao
interface UnfurledMediaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(media: UnfurledMediaDB)
}

@Dao
interface ChatEnvelopeDAO {
    @Query("SELECT * FROM chat_envelopes WHERE id = :token")
    fun loadChatDB(token: String): ChatEnvelopeDB?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(envelope: ChatEnvelopeDB)

    @Query("UPDATE chat_envelopes SET agentId = :agentId WHERE id = :token")
    fun updateAgent(agentId: Long, token: String)
}

@Dao
interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: UserDB): Long

    @Query("SELECT * FROM chat_users WHERE id = :id")
    fun loadUserById(id: Long): UserDB
}
