/*
 * Handles a Pusher private channel like the presence listener, forwarding each non-null event's
 * name and payload to the realtime event handler. authFailed turns true on an authentication
 * failure and back to false once any event arrives, while subscription success is only logged.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import timber.log.Timber

internal class PrivateChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    var authFailed: Boolean = false

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "private onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onEvent(event: PusherEvent?) {
        event?.let {
            Timber.d("private onEvent: ${it.eventName}, ${it.channelName}")

            val eventName = it.eventName
            val data = it.data
            realtimeEventHandler.handleEvent(eventName, data)

            authFailed = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("private onSubscriptionSucceeded $channelName")
    }
}
