/*
 * Timeline events for a chat; the only kind marks a chat's start.
 */
package com.melvinia.beacon.internal.domain.model

sealed class TimelineEvent {
    data class ChatStarted(val additionalInfo: String) : TimelineEvent()
}
