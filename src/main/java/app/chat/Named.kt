package app.chat

import java.util.UUID

/** Ids for new chats, events and attachments: each read of [label] gives a new one. */
class Named {
    val label: String get() = UUID.randomUUID().toString()
}
