/*
 * Models email and chat conversations for display. A conversation holds a preview of its first
 * thread and a page of threads, and a thread may add a transcript of timestamped events by its
 * participants. Page wraps any paged list and has a helper that decides whether more items can be
 * loaded.
 */
package com.melvinia.beacon.internal.domain.model

/** An email conversation: its first thread's preview and one page of threads, newest first. */
data class BeaconConversation(
    val id: String,
    val subject: String?,
    val threadCount: Int,
    val firstThread: BeaconConversationThreadPreview,
    val threads: List<BeaconConversationThread>
)

/** Who wrote a thread; isSelf marks the SDK's user. */
data class BeaconThreadCreator(val id: String, val isSelf: Boolean, val initials: String, val name: String?, val image: String?)

enum class BeaconConversationType { MESSAGE, CHAT }

/** createdAt is an ISO-8601 time, so its text sorts in time order. */
data class BeaconConversationThread(
    val id: String,
    val type: BeaconConversationType,
    val body: String,
    val createdBy: BeaconThreadCreator?,
    val createdAt: String,
    val customerViewed: Boolean,
    val attachments: List<BeaconThreadAttachment>,
    val transcript: BeaconTranscript?
)

data class BeaconThreadAttachment(val key: String, val fileName: String)

data class BeaconConversationThreadPreview(val id: String?, val preview: String, val createdBy: BeaconThreadCreator?, val createdAt: String)

/** A chat thread's events and the agents who took part. */
data class BeaconTranscript(val agents: List<BeaconAgent>, val events: List<BeaconTranscriptEvent>)

data class BeaconTranscriptEvent(val author: BeaconThreadCreator, val body: String, val createdAt: String, val attachments: List<BeaconThreadAttachment>)

/**
 * How a thread's author is shown: Unknown when none is known, Self for the SDK's user, or a
 * Customer with the data for an avatar.
 */
sealed class BeaconThreadAuthor {
    object Unknown : BeaconThreadAuthor()
    object Self : BeaconThreadAuthor()
    data class Customer(val initials: String, val name: String?, val image: String?) : BeaconThreadAuthor()
}

data class BeaconThreadInfo(val id: String, val title: String)

/** One page of a paged list. */
data class Page<T>(val items: List<T>, val page: Int, val pages: Int) {
    object Utils {
        /**
         * True while fewer items are loaded than exist in total, e.g. 25 of 30 gives true and 30
         * of 30 gives false; a loaded count above total also gives false.
         */
        fun hasMorePages(total: Int, loaded: Int) = loaded < total
    }
}
