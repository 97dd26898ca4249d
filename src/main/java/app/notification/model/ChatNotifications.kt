package app.notification.model

import com.melvinia.beacon.internal.domain.model.BeaconNotification

/** An agent's message in a chat. */
data class ChatReplyNotification(
    val chatId: String,
    val eventId: String,
    val message: String,
    val title: String? = null,
    val agentName: String? = null,
    val agentAvatarUrl: String? = null
) : BeaconNotification

/** The agent ended the chat. */
data class ChatEndedNotification(val chatId: String, val message: String) : BeaconNotification

/** The chat is about to end for want of activity. */
data class InactivityNotification(val chatId: String, val message: String) : BeaconNotification
