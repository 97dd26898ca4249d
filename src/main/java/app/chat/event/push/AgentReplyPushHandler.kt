/*
 * Handles a push that carries an agent reply, but only when its chat id matches the stored chat.
 * It shows a local notification unless the chat screen is in the foreground. Then, in either case,
 * it makes sure the reply's event is stored by fetching it when the repository does not have it
 * yet.
 */
package app.chat.event.push

import app.chat.ChatRepository
import app.chat.ChatSessionStore
import app.notification.model.ChatReplyNotification
import app.notification.push.ChatNotificationManager
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityMonitor
import timber.log.Timber

internal class AgentReplyPushHandler(
    private val chatNotificationDisplayer: ChatNotificationManager,
    private val eventRepository: ChatRepository,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatDatastore: ChatSessionStore
) {

    private fun notifyAgentReply(reply: ChatReplyNotification) {
        // Only show a local notification when the chat isn't in the foreground
        if (chatActivityMonitor.isInForeground().not()) {
            chatNotificationDisplayer.showChatReply(reply)
        } else {
            Timber.d("Ignoring push message with eventId: ${reply.eventId} as chat is in foreground")
        }
    }

    private fun isActiveChat(chatId: String): Boolean {
        return chatId == chatDatastore.chatId
    }

    suspend fun handleAgentReply(reply: ChatReplyNotification) {
        // Only a push whose chatId matches the stored chat id counts; replies for any other
        // chat are neither shown nor saved.
        if (isActiveChat(reply.chatId)) {
            // Showing the notification never blocks saving: the event is still saved when the chat
            // is in the foreground.
            notifyAgentReply(reply)
            saveEventFromPush(reply.eventId)
        } else {
            Timber.d("Ignoring AgentReply push message has it's not for the active chat")
        }
    }

    private suspend fun saveEventFromPush(eventId: String) {
        try {
            // The fetch happens only for unknown event ids, so an event already in the repository
            // is not fetched again. Any failure is logged and not rethrown, so a failed fetch does
            // not escape handleAgentReply.
            if (eventRepository.hasEvent(eventId).not()) {
                eventRepository.fetchEvent(eventId)
            }
        } catch (t: Throwable) {
            Timber.e(t, "Could not add new event $eventId from push to DB")
        }
    }
}
