/*
 * Persists the chat session in a private SharedPreferences file as strings: the chat state, the
 * reason the chat ended, a chat id and a user token. Enums are written by name and read back with
 * valueOf. Every getter reads the file afresh, so the object caches nothing. Setters use apply(),
 * while clear() drops every key at once.
 */
package app.chat

import android.content.Context
import android.content.SharedPreferences
import app.chat.state.ChatStateModel.ChatState
import app.chat.state.ChatState.ChatStateReason
import com.melvinia.beacon.internal.core.extensions.getStringOrDefault
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty

internal class ChatPreferences(context: Context) : ChatSessionStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("com.melvinia.beacon.chat_prefs", Context.MODE_PRIVATE)

    /**
     * An unset key yields IDLE, and a stored string that names no ChatState constant makes valueOf
     * throw IllegalArgumentException.
     */
    override var state: ChatState
        get() = ChatState.valueOf(
            value = prefs.getStringOrDefault(
                KEY_CHAT_STATE,
                ChatState.IDLE.name
            )
        )
        set(value) {
            prefs.edit().putString(KEY_CHAT_STATE, value.name).apply()
        }

    /**
     * Stored under KEY_CHAT_MODE, and it reads NOT_FINISHED until a reason has been set.
     */
    override var endReason: ChatStateReason
        get() = ChatStateReason.valueOf(
            value = prefs.getStringOrDefault(
                KEY_CHAT_MODE,
                ChatStateReason.NOT_FINISHED.name
            )
        )
        set(value) {
            prefs.edit().putString(KEY_CHAT_MODE, value.name).apply()
        }

    /**
     * Compares the given value with the stored userToken, not with chatId.
     */
    override fun isAllowed(aChatId: String): Boolean {
        return (userToken == aChatId)
    }

    /**
     * Kept under KEY_CHAT_TOKEN, while the user token is kept under KEY_CHAT_ID.
     */
    override var chatId: String
        get() = prefs.getStringOrEmpty(KEY_CHAT_TOKEN)
        set(value) {
            prefs.edit().putString(KEY_CHAT_TOKEN, value).apply()
        }

    // Stores the chat user's token
    override fun setUserToken(value: String) {
        prefs.edit().putString(KEY_CHAT_ID, value).apply()
    }

    override val userToken: String
        get() = prefs.getStringOrEmpty(KEY_CHAT_ID)

    override fun clear() {
        // commit() writes synchronously, unlike apply() elsewhere, so every key, chat id and user token
        // included, is gone before this returns.
        prefs.edit().clear().commit()
    }

    companion object {
        private const val KEY_CHAT_STATE = "com.melvinia.beacon.CHAT_STATE"
        private const val KEY_CHAT_TOKEN = "com.melvinia.beacon.CHAT_TOKEN"
        private const val KEY_CHAT_ID = "com.melvinia.beacon.CHAT_ID"
        private const val KEY_CHAT_MODE = "com.melvinia.beacon.FINISHED_REASON"
    }
}
