package app.chat.event

import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * Shows or hides the help bot typing indicator as a local-only chat event.
 */
class TypingIndicatorController internal constructor(private val chatEventRepository: ChatRepository) {

    companion object {
        /**
         * A fixed ID means one indicator event at most, which can be checked and deleted without
         * keeping a reference to it.
         */
        private const val TYPING_EVENT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"
    }

    /**
     * @return a [ChatEventApi] with an ID of [TYPING_EVENT_ID].
     */
    private fun createTypingEvent(): ChatEventApi {
        return ChatEventApi(
            id = TYPING_EVENT_ID,
            type = ChatEventType.isTypingMessage,
            body = "",
            author = DefaultUsers.SYSTEM_AUTHOR_API
        )
    }

    /** Add the typing indicator to the local event database. */
    private fun showTypingIndicator() {
        val event = createTypingEvent()
        // LOCAL_ONLY keeps this event as a local chat event only.
        chatEventRepository.storeEvent(event, ChatEventStatus.LOCAL_ONLY)
    }

    /**
     * Remove the "isTyping" event from the database.
     * */
    private fun hideTypingIndicator() {
        chatEventRepository.deleteEvent(TYPING_EVENT_ID)
    }

    fun setTyping(isTyping: Boolean) {
        if (isTyping) {
            if (!chatEventRepository.hasEvent(TYPING_EVENT_ID)) showTypingIndicator()
        } else {
            hideTypingIndicator()
        }
    }
}
