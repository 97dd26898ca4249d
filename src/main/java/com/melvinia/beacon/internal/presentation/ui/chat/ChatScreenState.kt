package com.melvinia.beacon.internal.presentation.ui.chat

import app.chat.state.ChatState
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.Agent

/** What the chat screen shows when it opens. */
sealed class ChatScreenState {
    /** The chat went stale or ended, for [reason]. */
    data class Ended(val reason: ChatState.ChatStateReason) : ChatScreenState()

    /** No chat to restore: the agents who may take a new one. */
    data class NewChat(val agents: List<BeaconAgent>) : ChatScreenState()

    /** The chat is restored with its agent. */
    data class Restored(val allowAttachments: Boolean, val agent: Agent) : ChatScreenState()
}
