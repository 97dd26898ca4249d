/*
 * Each id is a random version-4 UUID string of 36 characters, made without any shared counter.
 */
package app.chat

import java.util.UUID

/** Ids for new chats, events and attachments: each read of [newId] gives a new one. */
class IdGenerator {
    val newId: String get() = UUID.randomUUID().toString()
}
