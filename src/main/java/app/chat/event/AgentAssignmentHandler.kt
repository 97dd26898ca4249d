package app.chat.event

import app.chat.ChatEnvelopeRepository
import app.chat.state.ChatState
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.common.StringResolver

internal class AgentAssignmentHandler(
    private val chatState: ChatState,
    private val chatRepository: ChatEnvelopeRepository,
    private val stringResolver: StringResolver,
    private val sendSystemMessage: SendSystemMessage
) {
    fun onAgentAssigned(assignedAgent: UserApi) {
        chatRepository.updateAgent(assignedAgent)

        // A null display name falls back to the default agent name, so the line item always has a
        // name.
        val name = assignedAgent.displayName ?: stringResolver.chatDefaultAgentName()
        sendSystemMessage.sendLineItem(stringResolver.chatAgentAssigned(name))
        // Set last, after the agent is stored and the line item is written.
        chatState.setAssignedAgent(assignedAgent)
    }
}
