package app.chat

import app.chat.state.ChatState.ChatStateReason
import app.chat.state.ChatStateModel.ChatState

/** The chat session's values: state, end reason, the chat's token and the chat user's id. */
interface ChatSessionStore {
    var state: ChatState
    var mode: ChatStateReason
    var token: String
    val id: String
    fun isAllowed(aChatId: String): Boolean
    fun setUserId(value: String)
    fun clear2()
}
