/*
 * Every method reads or writes the store's state, so the state lasts as long as the store does,
 * and every ChatState built over the same store sees the same value.
 */
package app.chat.state

import app.chat.ChatSessionStore
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import app.chat.state.ChatStateModel.ChatState as State

/** The chat's state machine, kept in the [ChatSessionStore]. */
class ChatState(private val store: ChatSessionStore) {

    enum class ChatStateReason {
        NOT_FINISHED, STALE_USER_ACTIVITY, USER_END_CHAT, USER_END_CHAT_UNASSIGNED, AGENT_END_CHAT
    }

    /**
     * Reset also clears the end reason, so the reason of an earlier chat does not carry into the
     * next one.
     */
    fun reset() {
        store.state = State.IDLE
        store.endReason = ChatStateReason.NOT_FINISHED
    }

    fun markEnvelopeSaved() {
        store.state = State.ENVELOPE_SAVED
    }

    fun markStarted() {
        store.state = State.STARTED
    }

    /** The agent itself is stored with the chat envelope. */
    @Suppress("UNUSED_PARAMETER")
    fun setAssignedAgent(agent: UserApi) {
        store.state = State.ASSIGNED
    }

    fun markUserStale() = setEndReason(ChatStateReason.STALE_USER_ACTIVITY)

    /**
     * Setting any reason also moves the state to ENDED; markUserStale is this call with
     * STALE_USER_ACTIVITY.
     */
    fun setEndReason(reason: ChatStateReason) {
        store.state = State.ENDED
        store.endReason = reason
    }

    /**
     * True in every state but IDLE, including ENVELOPE_SAVED and ENDED.
     */
    fun hasUserSession() = store.state != State.IDLE

    fun isChatActive() = store.state == State.STARTED || store.state == State.ASSIGNED

    fun isAssigned() = store.state == State.ASSIGNED
}
