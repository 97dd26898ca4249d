package app.data.api

import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.domain.model.BeaconAgent

/** The Beacon REST calls of the chat, and a plain-text reply to a conversation. */
class BeaconApi internal constructor(private val service: ChatApiService, private val apiClient: ApiClient) {
    suspend fun fetchAgents(): List<BeaconAgent> = service.agents()

    suspend fun sendReply(conversationId: String, text: String) = apiClient.sendMessage(conversationId, text, emptyList())
}
