package app.chat.event

import app.chat.ChatRepository2
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

class RealtimeSync(
    private val chatRepository: ChatRepository2,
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
