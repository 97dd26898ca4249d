/*
 * Checks an email and, only when it passes, stores it in the datastore and returns the result of
 * the show-previous-messages use case.
 */
package app.identify

import app.beacon.sdk.core.domain.usecase.messages.ShowPreviousMessagesUseCase
import app.contactform.presentation.EmailUpdateResult
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail

internal class EmailUpdater(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {
    suspend fun submitEmail(email: String): EmailUpdateResult {
        return when {
            // Blank is tested first, so whitespace-only input yields Blank rather than Invalid.
            email.isBlank() -> EmailUpdateResult.Blank
            !email.isValidEmail() -> EmailUpdateResult.Invalid
            else -> saveEmail(email)
        }
    }

    private suspend fun saveEmail(email: String): EmailUpdateResult {
        dataStore.email = email
        return showPreviousMessagesUseCase.execute()
    }
}
