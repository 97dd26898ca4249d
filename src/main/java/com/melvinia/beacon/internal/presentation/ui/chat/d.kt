package com.melvinia.beacon.internal.presentation.ui.chat

import app.chat.state.ChatState
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent

/** What the chat screen shows when it opens. */
sealed class d {
    /** The chat went stale or ended, for [reason]. */
    data class a_2(val reason: ChatState.ChatStateReason) : d()

    /** No chat to restore: the agents who may take a new one. */
    data class b(val agents: List<BeaconAgent>) : d()

    /** The chat is restored with its agent. */
    data class c(val allowAttachments: Boolean, val agent: Agent) : d()
}
