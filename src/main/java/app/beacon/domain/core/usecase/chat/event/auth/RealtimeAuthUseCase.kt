/*
 * Posts the channel and socket ids, with the chat user token read from the session store on each
 * call, to the chat server and hands back the raw response body. Any failure is logged and becomes
 * null.
 */
package app.beacon.domain.core.usecase.chat.event.auth

import app.chat.ChatSessionStore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import timber.log.Timber

/**
 * Asks the chat server to sign a realtime subscription of this socket to a private or presence
 * channel. The answer is the JSON the realtime client expects ("auth", and "channel_data" for
 * presence), or null when the server refuses.
 */
class RealtimeAuthUseCase internal constructor(
    private val service: ChatApiService,
    private val chatDatastore: ChatSessionStore
) {
    suspend fun fetchAuthToken(channelName: String?, socketId: String?): String? = try {
        service.realtimeAuth(chatDatastore.userToken, mapOf("channel_name" to channelName, "socket_id" to socketId)).string()
    } catch (t: Throwable) {
        // Catching Throwable turns every failure, not only a refusal, into the same null, so the
        // caller cannot tell them apart.
        Timber.e(t, "Realtime auth refused for $channelName")
        null
    }
}
