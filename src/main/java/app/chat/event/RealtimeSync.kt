package app.chat.event

import app.chat.ChatEnvelopeRepository
import com.melvinia.beacon.internal.data.realtime.pusher.d

class RealtimeSync(
    private val chatRepository: ChatEnvelopeRepository,
    private val pusherService: d
) {
    private fun updateRealtime(enabled: Boolean) {
        pusherService.a(chatRepository.getCustomerApi(), enabled)
    }

    fun setRealtimeEnabled(enabled: Boolean) {
        // When d() is false the request is dropped, not remembered for later.
        if (pusherService.d()) {
            updateRealtime(enabled)
        }
    }
}
