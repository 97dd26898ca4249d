package app.agent.ui

import java.io.Serializable

data class AgentsUi(val items: List<AgentUi> = emptyList()) : Serializable {

    // Agents that have an image, computed once on first access
    val itemsWithImage: List<AgentUi> by lazy {
        // Blank image strings are also treated as missing and filtered out.
        items.filter { !it.image.isNullOrBlank() }
    }
}
