package app.chat.event

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

class PendingChatChecker(
    private val datastore: BeaconDatastore,
    private val chatApiClient: ChatApiClient,
) {
    /**
     * Chat must be enabled before any network call is made; any exception from the lookup counts
     * as no open chats.
     */
    suspend fun hasOpenChats(): Boolean = datastore.configWithOverrides.messaging.chatEnabled && runCatching {
        chatApiClient.fetchChats().isNotEmpty()
    }.getOrDefault(false)
}
