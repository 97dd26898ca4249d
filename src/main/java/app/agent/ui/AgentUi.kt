/*
 * Holds one agent's display data; it is Serializable so instances can be written with Java
 * serialization.
 */
package app.agent.ui

import java.io.Serializable

data class AgentUi(
    val name: String,
    val initials: String,
    val image: String?
) : Serializable
