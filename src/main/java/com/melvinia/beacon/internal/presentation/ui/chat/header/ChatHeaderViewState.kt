/*
 * Serializable chat header state whose fields all default to empty strings or null.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import app.agent.ui.AgentsUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent
import java.io.Serializable

data class ChatHeaderViewState(
	val title: String = "",
	val subtitle1: String = "",
	val agents: AgentsUi? = null,
	val assignedAgent: Agent? = null
) : Serializable {
	/**
	 * Yields an empty string when no agent is assigned.
	 */
	val assignedAgentName: String get() = assignedAgent?.name ?: ""
}
