/*
 * Receives events from a Pusher presence channel, logs them and passes each event name and payload
 * to the realtime event handler. authFailed tracks the channel's auth state: an authentication
 * failure sets it, and any event delivered afterwards clears it, so callers can read it to tell
 * whether the latest outcome was a failure. Member list, join and leave callbacks are ignored.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import timber.log.Timber

internal class PresenceChannelListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    var authFailed: Boolean = false

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "Presence onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onEvent(event: PusherEvent?) {
        // Null events are dropped without touching authFailed.
        event?.let {
            Timber.d("Presence onEvent: ${it.eventName}, ${it.channelName}")

            val eventName = it.eventName
            val data = it.data
            realtimeEventHandler.handleEvent(eventName, data)

            authFailed = false
        }
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("Presence onSubscriptionSucceeded $channelName")
    }

    // Added to satisfy parent's interface
    override fun onUsersInformationReceived(channelName: String?, users: MutableSet<User>?) {}
    override fun userSubscribed(channelName: String?, user: User?) {}
    override fun userUnsubscribed(channelName: String?, user: User?) {}
}
