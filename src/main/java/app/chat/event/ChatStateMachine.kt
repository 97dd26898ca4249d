/*
 * Picks the chat screen state to show by checking the local user session and then the remote chat
 * envelope. resolveChatState is the entry point. With no session, it clears stored events, resets
 * chat state and offers the agent list. With a session, a missing or ended remote envelope marks
 * the user stale. Otherwise it connects to realtime chat and starts event reception before
 * restoring the stored agent or falling back to the agent list.
 */
package app.chat.event

import app.chat.ChatMapper
import app.chat.ChatRepository
import app.chat.ChatEnvelopeRepository
import app.chat.state.ChatState
import app.data.api.BeaconApi
import app.data.api.DataSource
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.presentation.ui.chat.ChatScreenState

internal class ChatStateMachine(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatEnvelopeRepository,
    private val eventRepository: ChatRepository,
    private val pusherService: PusherService,
    private val mapper: ChatMapper,
    private val agentAssignmentHandler: AgentAssignmentHandler,
    private val receiveChatEvents: ReceiveChatEvents,
    private val chatErrorHandler: ChatErrorHandler,
    private val beaconApi: BeaconApi
) {

    /**
     * Records staleness in the shared chat state and returns an Ended state whose reason is
     * STALE_USER_ACTIVITY.
     */
    private fun setUserStale(): ChatScreenState.Ended {
        chatState.markUserStale()
        return ChatScreenState.Ended(ChatState.ChatStateReason.STALE_USER_ACTIVITY)
    }

    /**
     * agentFromEvent is the agent read before the remote envelope fetch, and localAgent is a
     * second read made after it.
     */
    private suspend fun loadChatStateForUser(agentFromEvent: UserDB?): ChatScreenState {
        val localAgent = chatRepository.getAgent()
        // Realtime connection and event reception start before the branch, so they run whether the
        // chat is restored or falls back to the agent list.
        pusherService.connectToChat()
        receiveChatEvents.receiveEvents()

        return when {
            localAgent != null -> {
                // No agent was known before the refresh, so announce the newly assigned one
                if (agentFromEvent == null) {
                    // An agent is announced only when toUserApi gives a non-null result for the
                    // stored agent.
                    val agent = mapper.toUserApi(localAgent, false)
                    if (agent != null) {
                        agentAssignmentHandler.onAgentAssigned(agent)
                    }
                }

                ChatScreenState.Restored(
                    datastore.contactFormOptions.allowAttachments,
                    mapper.toAgent(localAgent)
                )
            }
            else -> loadAgents()
        }
    }

    private suspend fun loadAgents(): ChatScreenState {
        val agents = beaconApi.fetchAgents()
        return ChatScreenState.NewChat(agents)
    }

    /**
     * Stored events and chat state are wiped before the agents are fetched, so the new chat starts
     * empty.
     */
    private suspend fun refreshChatState(): ChatScreenState {
        eventRepository.clearEvents()
        chatState.reset()
        return loadAgents()
    }

    suspend fun resolveChatState(): ChatScreenState {
        return if (!chatState.hasUserSession()) {
            refreshChatState()
        } else {
            // Read before fetchRemoteEnvelope so that loadChatStateForUser can tell whether an
            // agent appeared in between.
            val agent = chatRepository.getAgent()
            val remoteEnvelope = fetchRemoteEnvelope()
            // A failed fetch also yields null here, so a network error ends the chat as stale
            // activity.
            if (remoteEnvelope == null || remoteEnvelope.isEnded) {
                setUserStale()
            } else {
                loadChatStateForUser(agent)
            }
        }
    }

    private suspend fun fetchRemoteEnvelope(): ChatEnvelopeDB? {
        return try {
            chatRepository.getChatEnvelope(DataSource.REMOTE)
        } catch (throwable: Throwable) {
            // The error goes to the error handler and is not rethrown.
            chatErrorHandler.onFetchFailed(throwable)
            null
        }
    }
}
