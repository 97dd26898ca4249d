/*
 * Maps domain agents to serializable UI models, turning a null name into an empty string.
 */
package app.agent.ui

import com.melvinia.beacon.internal.domain.model.BeaconAgent

fun BeaconAgent.toAgentUi(): AgentUi = AgentUi(
    this.name.orEmpty(),
    this.initials,
    this.image,
)

fun List<BeaconAgent>.toAgentsUi(): AgentsUi = AgentsUi(map {  it.toAgentUi() })
