package app.data.api

import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.domain.model.BeaconAgent

/** The Beacon REST calls of the chat. */
class BeaconApi internal constructor(private val service: ChatApiService) {
    suspend fun fetchAgents(): List<BeaconAgent> = service.agents()
}
