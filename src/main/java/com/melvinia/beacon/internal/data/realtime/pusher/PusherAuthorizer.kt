/*
 * Supplies Pusher with channel authorization by blocking the calling thread on a suspending token
 * fetch. Each channel whose fetch yields a null or empty token is added to a failure list that
 * hasFailures reports and clearFailures empties, and the channel is still handed an empty string
 * rather than null.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import app.beacon.domain.core.usecase.chat.event.auth.RealtimeAuthUseCase
import com.pusher.client.Authorizer
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Used by Pusher client to authorize a channel connection
 */
internal class PusherAuthorizer(
    private val realtimeAuthUseCase: RealtimeAuthUseCase
) : Authorizer {
    private val failedChannels = mutableListOf<String>()

    private fun recordFailedChannel(channelName: String?, authToken: String?) {
        // A missing token for an unnamed channel is not recorded.
        if (authToken.isNullOrEmpty() && !channelName.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $channelName")
            failedChannels.add(channelName)
        }
    }

    fun hasFailures(): Boolean = failedChannels.isNotEmpty()

    override fun authorize(channelName: String?, socketId: String?): String? = runBlocking {
        realtimeAuthUseCase
            .fetchAuthToken(channelName, socketId)
            .also { authToken ->
                recordFailedChannel(channelName, authToken)
            }
            .orEmpty()
    }

    fun clearFailures() {
        failedChannels.clear()
    }
}
