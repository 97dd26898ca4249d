package app.chat.event

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.ChatTokenClient

class ChatTokenFetcher(
    private val beaconApiClient: ChatTokenClient,
    private val beaconDatastore: BeaconDatastore,
) {
    suspend fun fetchChatToken(): String {
        // Users with an email get a token tied to their name; others go through fetchAnonymousToken().
        return if (beaconDatastore.userHasEmail())
            beaconApiClient.fetchNamedUserToken(beaconDatastore.beaconUser.name)
        else
            beaconApiClient.fetchAnonymousToken()
    }
}
