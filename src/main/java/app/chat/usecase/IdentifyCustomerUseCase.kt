/*
 * Returns false at once when the datastore has no email. Otherwise it sends the stored user only
 * while shouldIdentifyCustomer is set.
 */
package app.chat.usecase

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.ApiClient

/**
 * Sends the user's details to the server when they changed since the last time; true when the
 * user is identified, so push can follow.
 */
class IdentifyCustomerUseCase internal constructor(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient
) {
    suspend fun identify(): Boolean {
        if (!datastore.userHasEmail()) return false
        if (datastore.shouldIdentifyCustomer) {
            apiClient.identify(datastore.beaconUser)
            // The flag is cleared only after identify returns, so a failing call throws with the
            // flag still set and the next run retries.
            datastore.shouldIdentifyCustomer = false
        }
        return true
    }
}
