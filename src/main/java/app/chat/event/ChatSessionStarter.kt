/*
 * Starts a chat in fixed order: check the email rule, identify the customer, track ChatStarted,
 * store a fetched token, post tracked events as an envelope and save the response, then upload
 * events for its customerId and mark the chat started.
 */
package app.chat.event

import app.chat.ChatEnvelopeRepository
import app.chat.ChatSessionStore
import app.chat.state.ChatState
import app.chat.tracking.ChatTracker
import app.chat.usecase.IdentifyCustomerUseCase
import app.event.listener.RemoteSync
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.TimelineEvent

class ChatSessionStarter internal constructor(
    private val datastore: BeaconDatastore,
    private val chatDatastore: ChatSessionStore,
    private val chatState: ChatState,
    private val chatRepository: ChatEnvelopeRepository,
    private val chatEventUploader: ChatEventUploader,
    private val tracker: ChatTracker,
    private val pushSubscriptionDelegate: RemoteSync,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val chatTokenFetcher: ChatTokenFetcher,
    private val chatEnvelopeSender: ChatEnvelopeSender
) {
    /**
     * With requireEmail off anyone may start; with it on, only users with an email.
     */
    private fun canStartChat() = if (datastore.chatConfig.requireEmail) {
        datastore.userHasEmail()
    } else {
        true
    }

    /**
     * Without a registered push token, null is posted as the install id.
     */
    private fun pushInstallId() = if (datastore.pushTokenRegistered) datastore.installId else null

    internal suspend fun subscribeToPush() {
        if (pushSubscriptionDelegate.isEnabled()) {
            pushSubscriptionDelegate.sync()
        }
    }

    @Throws(RuntimeException::class)
    suspend fun start() {
        // Resets state and returns before any network call.
        if (!canStartChat()) {
            chatState.reset()
            return
        }
        // Push sync needs identify() to return true and the delegate to be enabled.
        if (identifyCustomerUseCase.identify()) {
            subscribeToPush()
        }
        tracker.track(
            TimelineEvent.ChatStarted(
                additionalInfo = "Whats this for on SDK?"
            )
        )
        val installId = pushInstallId()
        val userToken = chatTokenFetcher.fetchChatToken()
        chatDatastore.setUserToken(userToken)
        val response = chatEnvelopeSender.postEnvelope(tracker.events, installId)
        val savedEnvelope = chatRepository.saveChatEnvelope(response)
        datastore.hasPreviousConversations = datastore.userHasEmail()
        // Reached only after the envelope is saved, so a throw above keeps the tracked events.
        tracker.clear()
        chatState.markEnvelopeSaved()
        chatEventUploader.uploadEventsForUserId(userId = savedEnvelope.customerId)
        chatState.markStarted()
    }
}
