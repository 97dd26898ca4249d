/*
 * Filters realtime messages by event name, parses the chat-event payload with the shared Moshi
 * parser and hands new events to the repository.
 */
package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatRepository
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import timber.log.Timber

/**
 * Takes the chat's realtime events: an event the chat server sends (an agent's message,
 * attachment or typing) is stored as received, unless it is stored already.
 */
internal class RealtimeEventHandler(private val eventRepository: ChatRepository) {

    fun handleEvent(eventName: String, data: String) {
        // Timber.d returns Unit, so this line logs and returns in one step.
        if (eventName != CHAT_EVENT) return Timber.d("Ignoring realtime event $eventName")
        val event = MoshiParser.adapter(ChatEventApi::class.java).fromJson(data) ?: return
        // An event already stored is left as it is, so a stored SENT event seen again keeps SENT
        // instead of becoming RECEIVED.
        if (!eventRepository.hasEvent(event.id)) {
            eventRepository.storeEvent(event, ChatEventStatus.RECEIVED)
        }
    }

    companion object {
        const val CHAT_EVENT = "chat-event"
    }
}
