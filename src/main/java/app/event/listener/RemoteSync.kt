/*
 * Reads the push token and the registered flag from the datastore. A blank token counts as
 * disabled, and sync then does nothing.
 */
package app.event.listener

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.ApiClient

/** Registers the device's push token with the server, once per token. */
class RemoteSync internal constructor(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient
) {
    fun isEnabled() = datastore.pushToken.isNotBlank()

    suspend fun sync() {
        if (isEnabled() && !datastore.pushTokenRegistered) {
            apiClient.registerPush(datastore.pushToken)
            // The flag is set only after registerPush returns, so a failed call leaves it false
            // and the next sync tries again.
            datastore.pushTokenRegistered = true
        }
    }
}
