/*
 * Holds only the enum that ChatSessionStore persists and that ChatState imports under the alias
 * State.
 */
package app.chat.state

/** The persisted chat state. */
object ChatStateModel {
    enum class ChatState { IDLE, ENVELOPE_SAVED, STARTED, ASSIGNED, ENDED }
}
