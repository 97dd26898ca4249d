/*
 * Validates an email and, only when it passes, stores it in the datastore and sends it as a
 * LOCAL_ONLY chat message, returning Valid or InvalidEmail.
 */
package app.chat.event

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

class ChatEmailSubmitter internal constructor(
    private val beaconDatastore: BeaconDatastore,
    private val sendChatMessageUseCase: SendChatMessage,
) {
    suspend fun submitEmail(email: String): EmailResult {
        if (!email.isValidEmail()) {
            return EmailResult.InvalidEmail
        }
        // Stored first, so the email stays saved even if sendMessage then throws.
        beaconDatastore.email = email
        sendChatMessageUseCase.sendMessage(email, ChatEventStatus.LOCAL_ONLY)
        return EmailResult.Valid
    }

    sealed class EmailResult {
        object InvalidEmail : EmailResult()
        object Valid : EmailResult()
    }
}
