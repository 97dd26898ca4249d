/*
 * Reads chatId and message once, then dispatches on the payload's type entry. Chat replies, chat
 * endings and inactivity warnings go to their chat handlers, and conversation replies go to the
 * conversation notification manager. A missing required field returns false from inside the
 * constructor call, before any handler runs.
 */
package app.event.listener.filter

import app.chat.event.push.AgentReplyPushHandler
import app.chat.event.push.ChatEndedPushHandler
import app.chat.event.push.InactivityPushHandler
import app.notification.model.ChatEndedNotification
import app.notification.model.ChatReplyNotification
import app.notification.model.InactivityNotification
import app.notification.push.ConversationNotificationManager
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.domain.model.BeaconNotification
import kotlinx.coroutines.runBlocking

/**
 * Routes an SDK push payload by its type to the handler of that kind. handle is false for a
 * type it doesn't know or a payload that lacks a field its kind needs.
 */
class PushMessagingHandler internal constructor(
    private val agentReplyPushHandler: AgentReplyPushHandler,
    private val chatEndedPushHandler: ChatEndedPushHandler,
    private val inactivityPushHandler: InactivityPushHandler,
    private val conversationNotificationManager: ConversationNotificationManager
) {
    fun handle(data: Map<String, String>): Boolean {
        val chatId = data["chatId"]
        // A missing message becomes an empty string rather than rejecting the payload.
        val message = data["message"].orEmpty()
        when (data[BeaconNotification.TYPE]) {
            CHAT_REPLY -> {
                // Needs both chatId and eventId; the title, agent name and avatar may be null.
                val reply = ChatReplyNotification(
                    chatId ?: return false, data["eventId"] ?: return false, message,
                    data["title"], data["agentName"], data["agentAvatarUrl"]
                )
                // runBlocking holds the calling thread until the suspending reply handler
                // finishes, so handle returns only after the reply is handled.
                runBlocking { agentReplyPushHandler.handleAgentReply(reply) }
            }
            CHAT_ENDED -> chatEndedPushHandler.handleChatEnded(ChatEndedNotification(chatId ?: return false, message))
            CHAT_INACTIVITY -> inactivityPushHandler.handleInactivity(InactivityNotification(chatId ?: return false, message))
            // Only conversationId is required here. Title and body default to empty strings, and
            // chatId is not used.
            CONVERSATION_REPLY -> conversationNotificationManager.showConversationReply(
                BeaconConversationReplyNotification(
                    data["conversationId"] ?: return false,
                    data["title"].orEmpty(), data["body"].orEmpty()
                )
            )
            else -> return false
        }
        return true
    }

    /**
     * The values the payload's type entry is compared with.
     */
    companion object {
        const val CHAT_REPLY = "chatReply"
        const val CHAT_ENDED = "chatEnded"
        const val CHAT_INACTIVITY = "chatInactivity"
        const val CONVERSATION_REPLY = "conversationReply"
    }
}
