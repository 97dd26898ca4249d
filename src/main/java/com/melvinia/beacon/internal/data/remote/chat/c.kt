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
class c internal constructor(
    private val context: Context,
    private val service: ChatApiService,
    private val chatDatastore: ChatSessionStore
) {
    /** Sends a text message. */
    suspend fun a(token: String, eventId: String, body: String?): ChatEventApi =
        service.sendEvent(token, chatDatastore.chatId, mapOf("id" to eventId, "body" to body))

    /** Uploads the attachment's local file; the server answers with its own event. */
    suspend fun a(token: String, attachment: ChatAttachmentApi): ChatEventApi {
        val uri = requireNotNull(attachment.localUri) { "Attachment ${attachment.id} has no file" }
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val file = RequestBody.create(attachment.dataType?.let { MediaType.parse(it) }, bytes)
        return service.uploadAttachment(
            token,
            chatDatastore.chatId,
            RequestBody.create(MediaType.parse("text/plain"), attachment.id),
            MultipartBody.Part.createFormData("file", attachment.fileName, file)
        )
    }

    suspend fun a(eventId: String): ChatEventApi = service.event(chatDatastore.userToken, chatDatastore.chatId, eventId)

    /** The current chat's events. */
    suspend fun a(): List<ChatEventApi> = service.events(chatDatastore.userToken, chatDatastore.chatId)

    /** Creates the chat. */
    suspend fun a(chatId: String, subject: String, events: List<TimelineEvent>, channel: String?): ChatEnvelopeApi {
        val timeline = events.map {
            when (it) {
                is TimelineEvent.ChatStarted -> mapOf("type" to "chatStarted", "additionalInfo" to it.additionalInfo)
            }
        }
        val chat = mapOf("id" to chatId, "subject" to subject, "timeline" to timeline, "installId" to channel)
        return service.createChat(chatDatastore.userToken, chat)
    }

    /** The chat with the given id; any failure is a [d]. */
    @Throws(d::class)
    suspend fun b(token: String): ChatEnvelopeApi = try {
        service.chat(chatDatastore.userToken, token)
    } catch (t: Throwable) {
        throw d("Chat $token could not be loaded", t)
    }

    /** The chat user's open chats. */
    suspend fun b(): List<ChatEnvelopeApi> = service.chats(chatDatastore.userToken)

    suspend fun d() {
        service.chats(chatDatastore.userToken)
    }

    suspend fun endChat() {
        service.endChat(chatDatastore.userToken, chatDatastore.chatId)
    }
}
