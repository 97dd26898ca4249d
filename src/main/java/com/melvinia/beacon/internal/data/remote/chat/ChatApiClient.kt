/*
 * Turns chat actions into ChatApiService calls and fills in the chat id and user token from the
 * session store on each call. Message sends take the token as a parameter. The fetch, create and
 * end calls read userToken from the store, so a token must be stored before those calls.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.content.Context
import app.chat.ChatSessionStore
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The chat API client. The chat is the session store's chatId (the envelope id); the chat user is
 * its userToken (the token the chat user was given).
 */
class ChatApiClient internal constructor(
    private val context: Context,
    private val service: ChatApiService,
    private val chatDatastore: ChatSessionStore
) {
    /** Sends a text message. */
    suspend fun sendMessage(token: String, eventId: String, body: String?): ChatEventApi =
        service.sendEvent(token, chatDatastore.chatId, mapOf("id" to eventId, "body" to body))

    /** Uploads the attachment's local file; the server answers with its own event. */
    suspend fun uploadAttachment(token: String, attachment: ChatAttachmentApi): ChatEventApi {
        // Throws IllegalArgumentException with this message when the attachment has no local file.
        val uri = requireNotNull(attachment.localUri) { "Attachment ${attachment.id} has no file" }
        // Reads the whole file into memory, then uploads it as one request body.
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // A null or unparsable dataType gives a body with no media type.
        val file = RequestBody.create(attachment.dataType?.let { MediaType.parse(it) }, bytes)
        // The local attachment id is sent as a text part beside the file part named "file".
        return service.uploadAttachment(
            token,
            chatDatastore.chatId,
            RequestBody.create(MediaType.parse("text/plain"), attachment.id),
            MultipartBody.Part.createFormData("file", attachment.fileName, file)
        )
    }

    suspend fun fetchEvent(eventId: String): ChatEventApi = service.event(chatDatastore.userToken, chatDatastore.chatId, eventId)

    /** The current chat's events. */
    suspend fun fetchEvents(): List<ChatEventApi> = service.events(chatDatastore.userToken, chatDatastore.chatId)

    /** Creates the chat. */
    suspend fun createChat(chatId: String, subject: String, events: List<TimelineEvent>, channel: String?): ChatEnvelopeApi {
        // Each timeline event becomes a map. ChatStarted is the only branch handled, and it is
        // sent as type chatStarted with its additionalInfo.
        val timeline = events.map {
            when (it) {
                is TimelineEvent.ChatStarted -> mapOf("type" to "chatStarted", "additionalInfo" to it.additionalInfo)
            }
        }
        // The channel argument is sent under the key installId.
        val chat = mapOf("id" to chatId, "subject" to subject, "timeline" to timeline, "installId" to channel)
        return service.createChat(chatDatastore.userToken, chat)
    }

    /** The chat with the given id; any failure is a [ChatApiException]. */
    @Throws(ChatApiException::class)
    suspend fun fetchChat(chatId: String): ChatEnvelopeApi = try {
        service.chat(chatDatastore.userToken, chatId)
    } catch (t: Throwable) {
        // Any failure, HTTP or network, is rethrown as ChatApiException with the original as its
        // cause.
        throw ChatApiException("Chat $chatId could not be loaded", t)
    }

    /** The chat user's open chats. */
    suspend fun fetchChats(): List<ChatEnvelopeApi> = service.chats(chatDatastore.userToken)

    /**
     * Fetches the chat list and discards it.
     */
    suspend fun refreshChats() {
        service.chats(chatDatastore.userToken)
    }

    suspend fun endChat() {
        service.endChat(chatDatastore.userToken, chatDatastore.chatId)
    }
}
