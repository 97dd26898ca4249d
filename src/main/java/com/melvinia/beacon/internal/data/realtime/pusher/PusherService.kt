/*
 * Wraps one Pusher client shared by the chat's private channel and the customer's presence
 * channel. Both listeners forward to the same RealtimeEventHandler and bind only the chat-event
 * name. Connection health combines the socket state with the authorizer's record of refused
 * channels.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import app.chat.ChatSessionStore
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.ui.BuildConfig
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.connection.ConnectionState

/**
 * The realtime service: one Pusher connection that follows the active chat on its private channel
 * and shows the customer as present on the customer's presence channel.
 */
class PusherService internal constructor(
    private val authorizer: PusherAuthorizer,
    eventHandler: RealtimeEventHandler,
    private val chatDatastore: ChatSessionStore
) {
    private val privateListener = PrivateChannelListener(eventHandler)
    private val presenceListener = PresenceChannelListener(eventHandler)

    /**
     * Built on first use by any method, so no client exists until a method needs one.
     */
    private val pusher by lazy {
        val options = PusherOptions().setAuthorizer(authorizer).setCluster(BuildConfig.PUSHER_APP_CLUSTER)
        // beacon.PUSHER_HOST (host:port) points the client at a realtime server without TLS.
        BuildConfig.PUSHER_HOST.takeIf { it.isNotEmpty() }?.let {
            // For example, "realtime:6001" gives host "realtime" and WebSocket port 6001.
            options.setHost(it.substringBefore(':')).setWsPort(it.substringAfter(':').toInt()).setUseTLS(false)
        }
        Pusher(BuildConfig.PUSHER_APP_KEY, options)
    }

    /** Connects and subscribes to the active chat's channel. */
    fun connectToChat() {
        val channel = "private-chat-${chatDatastore.chatId}"
        // Subscribes only when not yet subscribed. Past authorization failures are cleared first,
        // so an earlier refusal no longer makes isConnected() false.
        if (pusher.getPrivateChannel(channel) == null) {
            authorizer.clearFailures()
            pusher.subscribePrivate(channel, privateListener, RealtimeEventHandler.CHAT_EVENT)
        }
        pusher.connect()
    }

    /** Shows the customer as present (or no longer) to the chat's agents. */
    fun setCustomerPresence(customer: UserApi, enabled: Boolean) {
        val channel = "presence-customer-${customer.id}"
        when {
            // Disabling always unsubscribes. Enabling subscribes once and does nothing when
            // already subscribed.
            !enabled -> pusher.unsubscribe(channel)
            pusher.getPresenceChannel(channel) == null ->
                pusher.subscribePresence(channel, presenceListener, RealtimeEventHandler.CHAT_EVENT)
        }
    }

    /** Whether realtime is up: connected, with no channel refused. */
    fun isConnected(): Boolean = pusher.connection.state == ConnectionState.CONNECTED && !authorizer.hasFailures()
}
