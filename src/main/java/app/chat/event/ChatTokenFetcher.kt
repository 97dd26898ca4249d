package app.chat.event

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.a_2

class ChatTokenFetcher(
    private val beaconApiClient: a_2,
    private val beaconDatastore: BeaconDatastore,
) {
    suspend fun fetchChatToken(): String {
        // Users with an email get a token tied to their name; others go through f().
        return if (beaconDatastore.userHasEmail())
            beaconApiClient.c(beaconDatastore.beaconUser.name)
        else
            beaconApiClient.f()
    }
}
