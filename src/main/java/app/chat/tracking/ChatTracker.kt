/*
 * Holds the events in memory in the order they were tracked until clear is called.
 */
package app.chat.tracking

import com.melvinia.beacon.internal.domain.model.TimelineEvent

/** Collects the timeline events that are sent with the next new chat. */
class ChatTracker {
    private val tracked = mutableListOf<TimelineEvent>()

    /**
     * Returns a copy, so a list already read does not change when more events are tracked.
     */
    val events: List<TimelineEvent> get() = tracked.toList()

    fun track(event: TimelineEvent) {
        tracked.add(event)
    }

    fun clear() = tracked.clear()
}
