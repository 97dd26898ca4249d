/*
 * One network call feeds both the stored flag and the PreviousMessages result; if that call
 * throws, the flag is left untouched.
 */
package app.beacon.sdk.core.domain.usecase.messages

import app.contactform.presentation.EmailUpdateResult
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.ApiClient

/** Loads the conversations the stored email had before, and remembers whether there are any. */
internal class ShowPreviousMessagesUseCase(private val apiClient: ApiClient, private val datastore: BeaconDatastore) {
    suspend fun execute(): EmailUpdateResult {
        val ids = apiClient.conversations(datastore.email)
        // An empty list stores false, so the flag also clears when an email with no history
        // replaces one that had some.
        datastore.hasPreviousConversations = ids.isNotEmpty()
        return EmailUpdateResult.PreviousMessages(ids)
    }
}
