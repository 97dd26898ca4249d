/*
 * Declares the session values that ChatState, ChatEnvelopeRepository and RealtimeAuthUseCase read
 * and write through one shared store.
 */
package app.chat

import app.chat.state.ChatState.ChatStateReason
import app.chat.state.ChatStateModel.ChatState

/** The chat session's values: state, end reason, the chat's id and the chat user's token. */
interface ChatSessionStore {
    var state: ChatState
    var endReason: ChatStateReason
    var chatId: String
    val userToken: String
    fun isAllowed(aChatId: String): Boolean
    fun setUserToken(value: String)
    fun clear()
}
