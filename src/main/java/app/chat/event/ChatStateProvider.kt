/*
 * Resolves the chat screen state from the cached chat envelope alone. It opens no realtime
 * connection. The stored agent is restored only if a cached envelope exists, the user has a
 * session, the envelope is not ended, the chat is active, an agent is stored and the envelope's
 * agent id is valid. Every other case fetches the agent list. Exceptions from fetchAgents are not
 * caught here and reach the caller.
 */
package app.chat.event

import app.chat.ChatMapper
import app.chat.ChatEnvelopeRepository
import app.chat.state.ChatState
import app.data.api.BeaconApi
import app.data.api.DataSource
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.ui.chat.ChatScreenState
import java.io.IOException

internal class ChatStateProvider(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatEnvelopeRepository,
    private val mapper: ChatMapper,
    private val beaconApi: BeaconApi
) {

    /**
     * Null and values up to 1 are rejected: an agentId of 1 gives false, and 2 gives true.
     */
    private fun isAgentIdValid(agentId: Long?) = agentId != null && agentId > 1L

    @Throws(IOException::class)
    private suspend fun loadChatContent(agentId: Long?): ChatScreenState {
        val agent = chatRepository.getAgent()

        return when {
            // All three checks must pass, so an active chat with an agentId of 1 still gets the
            // agent list.
            chatState.isChatActive() && agent != null && isAgentIdValid(agentId) ->
                ChatScreenState.Restored(
                    datastore.contactFormOptions.allowAttachments,
                    mapper.toAgent(agent)
                )
            else -> loadAgentList()
        }
    }

    @Throws(IOException::class)
    private suspend fun loadAgentList(): ChatScreenState.NewChat {
        val agents = beaconApi.fetchAgents()
        return ChatScreenState.NewChat(agents)
    }

    suspend fun resolveChatState(): ChatScreenState {
        // Only the cache is read here, so the network is used only when the agent list is loaded.
        val cachedEnvelope = chatRepository.getChatEnvelope(DataSource.CACHE)
        return if (cachedEnvelope == null) {
            loadAgentList()
        } else {
            if (chatState.hasUserSession() && !cachedEnvelope.isEnded) {
                loadChatContent(cachedEnvelope.agentId)
            } else {
                loadAgentList()
            }
        }
    }
}
