/*
 * Reacts to a chat-ended push only when it is for the stored chat and the chat screen is not in
 * the foreground. In that case it shows a chat-ended notification and records that the agent ended
 * the chat. Otherwise the push is only logged.
 */
package app.chat.event.push

import app.chat.ChatSessionStore
import app.chat.state.ChatState
import app.notification.model.ChatEndedNotification
import app.notification.push.ChatNotificationManager
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityMonitor
import timber.log.Timber

internal class ChatEndedPushHandler(
    private val chatNotificationDisplayer: ChatNotificationManager,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatState: ChatState,
    private val chatDatastore: ChatSessionStore
) {

    private fun isChatInBackground(chatId: String): Boolean {
        return chatId == chatDatastore.chatId && chatActivityMonitor.isInForeground().not()
    }

    fun handleChatEnded(chatEndedNotification: ChatEndedNotification) {
        if (isChatInBackground(chatEndedNotification.chatId)) {
            chatNotificationDisplayer.showChatEnded(chatEndedNotification)
            // When the push arrives while the chat is in the foreground, this line is skipped and
            // the chat state is left unchanged.
            chatState.setEndReason(ChatState.ChatStateReason.AGENT_END_CHAT)
        } else {
            Timber.d(
                "Ignoring ChatEnded push message for chat ${chatEndedNotification.chatId} " +
                    "is in foreground or for different chat"
            )
        }
    }
}
