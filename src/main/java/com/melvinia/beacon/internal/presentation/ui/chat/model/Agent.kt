package com.melvinia.beacon.internal.presentation.ui.chat.model

import java.io.Serializable

/** The agent a chat is assigned to, as the chat screen shows it. */
data class Agent(val name: String, val initials: String, val avatarUrl: String?) : Serializable
