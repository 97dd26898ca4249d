/*
 * A thin wrapper: agents come from the chat service, and identify goes through the general API
 * client.
 */
package app.data.api

import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconUser

/** The Beacon REST calls of the chat, and identifying a customer by email and name. */
class BeaconApi internal constructor(private val service: ChatApiService, private val apiClient: ApiClient) {
    suspend fun fetchAgents(): List<BeaconAgent> = service.agents()

    /**
     * Builds a user with only name and email set; the other fields are empty strings and an empty
     * map.
     */
    suspend fun identify(email: String, name: String) = apiClient.identify(BeaconUser(name, email, "", "", "", emptyMap()))
}
