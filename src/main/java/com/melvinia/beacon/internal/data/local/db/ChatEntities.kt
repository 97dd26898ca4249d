/*
 * Declares the Room tables of the local chat store, one data class per table keyed by its primary
 * key. Events point to chat_users through authorId. Attachments and unfurled media point to their
 * event through eventId.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * createdAt orders the DAO's event lists. lastModified defaults to the time the object is built,
 * not the time it is stored.
 */
@Entity(tableName = "chat_events")
data class ChatEventDB(
    @PrimaryKey val id: String,
    val body: String?,
    val createdAt: Long,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val authorId: Long? = null,
    val lastModified: Long = System.currentTimeMillis()
)

@Entity(tableName = "chat_envelopes")
data class ChatEnvelopeDB(
    @PrimaryKey val id: String,
    val customerId: Long,
    val agentId: Long?,
    val isEnded: Boolean
)

@Entity(tableName = "chat_users")
data class UserDB(
    @PrimaryKey val id: Long,
    val displayName: String?,
    val photo: String?
)

@Entity(tableName = "chat_attachments")
data class AttachmentDB(
    @PrimaryKey val id: String,
    val eventId: String,
    val fileName: String,
    val url: String,
    val sizeInBytes: Long,
    val dataType: String?,
    val localUri: Uri?
)

@Entity(tableName = "chat_unfurled_media")
data class UnfurledMediaDB(
    @PrimaryKey val id: String,
    val eventId: String,
    val url: String,
    val title: String?
)
