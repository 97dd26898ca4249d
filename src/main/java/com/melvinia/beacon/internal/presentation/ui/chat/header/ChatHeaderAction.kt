/*
 * Defines the inputs the chat header reducer accepts: loaded agent lists, an assigned agent, and
 * signals without data for setup, switching the title and keyboard display.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent

internal sealed class ChatHeaderAction {
    data class AgentsLoaded(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class AgentAssigned(val agent: Agent) : ChatHeaderAction()
    object Initialize : ChatHeaderAction()
    object ShowTitle : ChatHeaderAction()
    object KeyboardShown : ChatHeaderAction()
}
