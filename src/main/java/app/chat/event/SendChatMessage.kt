package app.chat.event

import app.chat.ChatRepository
import app.chat.ChatEnvelopeRepository
import app.chat.ChatSessionStore
import app.chat.IdGenerator
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler

internal class SendChatMessage(
    private val idGenerator: IdGenerator,
    private val chatDatastore: ChatSessionStore,
    private val chatEventRepository: ChatRepository,
    private val chatRepository: ChatEnvelopeRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    /**
     * Stores a message for the chat.
     *
     * While the chat has no id yet, a message to upload is stored as waiting for the chat creation.
     */
    suspend fun sendMessage(
        text: String,
        initialStatus: ChatEventStatus = ChatEventStatus.TO_UPLOAD
    ) {
        val clientId = idGenerator.newId
        // Only TO_UPLOAD is rerouted: with an empty chat id it becomes WAITING_CHAT_CREATION. Any
        // other requested status passes through unchanged.
        val status = resolveStatus(initialStatus)
        // Surrounding whitespace is trimmed, and a blank text is still sent as an empty message.
        val messageApi = ChatEventApi(
            id = clientId,
            type = ChatEventType.message,
            body = text.trim(),
            author = chatRepository.getCustomerApi()
        )

        try {
            chatEventRepository.sendEvent(messageApi, status)
        } catch (error: Throwable) {
            chatErrorHandler.onSendFailed(error)
        }
    }

    private fun resolveStatus(status: ChatEventStatus): ChatEventStatus {
        return if (status == ChatEventStatus.TO_UPLOAD && !hasChatId()) ChatEventStatus.WAITING_CHAT_CREATION else status
    }

    /**
     * A chat id counts as present only when it is non-empty.
     */
    private fun hasChatId() = chatDatastore.chatId.isNotEmpty()
}
