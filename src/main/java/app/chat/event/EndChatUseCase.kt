/*
 * Ends the current chat. It first records the end reason, which depends on whether the chat is
 * assigned, and then asks the API to end the chat.
 */
package app.chat.event

import app.chat.state.ChatState
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import timber.log.Timber

internal class EndChatUseCase(
    private val chatState: ChatState,
    private val chatApiClient: ChatApiClient
) {

    fun resolveEndReason(): ChatState.ChatStateReason {
        return if (chatState.isAssigned()) {
            ChatState.ChatStateReason.USER_END_CHAT
        } else {
            ChatState.ChatStateReason.USER_END_CHAT_UNASSIGNED
        }
    }

    suspend fun endChat() {
        // The reason is stored before the API call, so it is kept even when that call throws.
        chatState.setEndReason(resolveEndReason())
        try {
            chatApiClient.endChat()
        } catch (e: Throwable) {
            // Ignore if API for some reason failed
            Timber.i("Ignoring error ending chat via API : ${e.message}")
        }
    }
}
