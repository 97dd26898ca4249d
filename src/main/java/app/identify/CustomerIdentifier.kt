package app.identify

import app.data.api.BeaconApi

internal class CustomerIdentifier(
    private val beaconApi: BeaconApi
) {
    /**
     * Any exception from the identify call comes back as Failure instead of being thrown.
     */
    suspend fun identify(email: String, name: String): CustomerIdentifyResult {
        return try {
            beaconApi.identify(email, name)
            CustomerIdentifyResult.Success
        } catch (e: Exception) {
            CustomerIdentifyResult.Failure(e)
        }
    }
}

internal sealed class CustomerIdentifyResult {
    object Success : CustomerIdentifyResult()
    data class Failure(val e: Exception) : CustomerIdentifyResult()
}
