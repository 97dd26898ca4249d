/*
 * Turns a picked file into a customer message event carrying one attachment, then queues it with
 * TO_UPLOAD status. The attachment record is built first. It is wrapped in a message event with an
 * empty body and the customer as author, and then handed to the repository. A failure in that last
 * step goes to the error handler rather than to the caller.
 */
package app.chat.event

import android.net.Uri
import app.document.Document
import app.chat.ChatRepository
import app.chat.ChatEnvelopeRepository
import app.chat.IdGenerator
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler

internal class SendAttachment(
    private val idGenerator: IdGenerator,
    private val chatEventRepository: ChatRepository,
    private val chatRepository: ChatEnvelopeRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    /**
     * Only the repository call is guarded. An exception while building the attachment or the event
     * reaches the caller.
     */
    suspend fun sendAttachment(uri: Uri, document: Document) {
        val attachmentApi = buildAttachmentApi(uri, document)
        val attachmentEventApi = buildAttachmentEvent(attachmentApi)

        uploadEvent(attachmentEventApi)
    }

    /**
     * The body stays empty, so the single attachment is the message's only content.
     */
    private fun buildAttachmentEvent(attachmentApi: ChatAttachmentApi): ChatEventApi {
        return ChatEventApi(
            id = idGenerator.newId,
            type = ChatEventType.message,
            body = "",
            author = chatRepository.getCustomerApi(),
            attachments = listOf(attachmentApi)
        )
    }

    /**
     * The url is empty and the thumbnail is default; only localUri points at the file. The
     * attachment id and the event id both come from the id generator.
     */
    private fun buildAttachmentApi(
        uri: Uri,
        document: Document
    ) = ChatAttachmentApi(
        id = idGenerator.newId,
        fileName = document.name,
        url = "",
        sizeInBytes = document.size,
        dataType = document.type,
        thumbnailUrl = ThumbnailUrl(),
        localUri = uri
    )

    /**
     * Unlike SendChatMessage, this always uses TO_UPLOAD and never checks whether a chat id exists
     * yet.
     */
    private suspend fun uploadEvent(event: ChatEventApi) {
        try {
            chatEventRepository.sendEvent(event, ChatEventStatus.TO_UPLOAD)
        } catch (error: Throwable) {
            chatErrorHandler.onSendFailed(error)
        }
    }
}
