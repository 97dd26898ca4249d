/*
 * Turns each chat header action into a new header state and a follow-up event. reduce logs the
 * action's class name and routes it to one helper. Each helper that changes state copies the
 * previous state, alters only the fields it owns, and then emits one event. Title and subtitle
 * strings come from the injected StringResolver, and agent lists are converted to UI form before
 * they are compared or stored.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import app.agent.ui.toAgentsUi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.base.processor.BaseMviReducer
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent
import timber.log.Timber

internal class ChatHeaderReducer(
    private val stringResolver: StringResolver
) : BaseMviReducer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>(
) {

    override fun initialState(): ChatHeaderViewState {
        return ChatHeaderViewState()
    }

    private fun reduceInitialTitle(viewState: ChatHeaderViewState) {
        // Resets to the default title and subtitle and drops any assigned agent, while the agents
        // list is carried over unchanged.
        setState(viewState.copy(title = stringResolver.defaultTitle(), subtitle1 = stringResolver.defaultSubtitle(), assignedAgent = null))
        emitEvent(ChatHeaderEvent.TitleInitialized)
    }

    private fun reduceAssignAgent(agent: Agent, viewState: ChatHeaderViewState) {
        // Assigning an agent equal to the current one changes nothing and emits no event, so
        // repeated actions with the same agent are reported once.
        if (viewState.assignedAgent == agent) return

        setState(viewState.copy(assignedAgent = agent))
        emitEvent(ChatHeaderEvent.AgentAssigned)
    }

    private fun reduceAgents(agents: List<BeaconAgent>, viewState: ChatHeaderViewState) {
        val agentsUi = agents.toAgentsUi()

        // Comparison uses the converted list, so a reload with equal agents does nothing: no title
        // reset, no cleared assignment and no repeated event.
        if (viewState.agents == agentsUi) return

        setState(viewState.copy(title = stringResolver.defaultTitle(),
            subtitle1 = stringResolver.defaultSubtitle(),
            agents = agentsUi,
            assignedAgent = null))

        // Example: a load whose converted items are empty yields AgentsEmpty; a load with one
        // agent yields AgentsAvailable.
        emitEvent(if (agentsUi.items.isEmpty()) ChatHeaderEvent.AgentsEmpty else ChatHeaderEvent.AgentsAvailable)
    }

    private fun reduceShowTitle(viewState: ChatHeaderViewState) {
        // Clears both the agents and the assigned agent, and leaves subtitle1 as it was.
        setState(viewState.copy(title = stringResolver.conversationTitle(), agents = null, assignedAgent = null))
        emitEvent(ChatHeaderEvent.TitleUpdated)
    }

    private fun reduceKeyboardShown() {
        emitEvent(ChatHeaderEvent.KeyboardShown)
    }

    override fun reduce(action: ChatHeaderAction, previousState: ChatHeaderViewState) {
        Timber.d("Action received: ${action::class.java.simpleName}")
        when (action) {
            is ChatHeaderAction.AgentsLoaded -> reduceAgents(action.agents, previousState)
            is ChatHeaderAction.AgentAssigned -> reduceAssignAgent(action.agent, previousState)
            is ChatHeaderAction.Initialize -> reduceInitialTitle(previousState)
            is ChatHeaderAction.ShowTitle -> reduceShowTitle(previousState)
            is ChatHeaderAction.KeyboardShown -> reduceKeyboardShown()
        }
    }
}
