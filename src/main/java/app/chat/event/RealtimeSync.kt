package app.chat.event

import app.chat.ChatEnvelopeRepository
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

class RealtimeSync(
    private val chatRepository: ChatEnvelopeRepository,
    private val pusherService: PusherService
) {
    private fun updateRealtime(enabled: Boolean) {
        pusherService.setCustomerPresence(chatRepository.getCustomerApi(), enabled)
    }

    fun setRealtimeEnabled(enabled: Boolean) {
        // When isConnected() is false the request is dropped, not remembered for later.
        if (pusherService.isConnected()) {
            updateRealtime(enabled)
        }
    }
}
