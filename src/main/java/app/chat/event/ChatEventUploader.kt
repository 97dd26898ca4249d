/*
 * Sends the chat events that were waiting for a chat to be created. It looks up the user by id,
 * records that user as each waiting event's author, maps the event together with the user to its
 * API form, and sends it.
 */
package app.chat.event

import app.chat.ChatMapper
import app.chat.ChatRepository
import app.chat.UserRepository
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.UserDB
import timber.log.Timber

internal class ChatEventUploader(
    private val chatEventRepository: ChatRepository,
    private val chatUserRepository: UserRepository,
    private val mapper: ChatMapper
) {

    suspend fun uploadEventsForUserId(userId: Long) {
        val user = chatUserRepository.findUserById(userId)
        uploadEventsForUser(user)
    }

    private suspend fun uploadEventsForUser(user: UserDB) {
        val events = chatEventRepository.loadWaitingChatCreationEvents()
        events.forEach {
            // The author is stored in the repository and also paired with the event in EventFull,
            // so the mapped event carries the user without a reload.
            chatEventRepository.setEventAuthor(it.id, user.id)

            val eventWithUser = EventFull(it, user)
            val chatEvent = mapper.toEventApi(eventWithUser)
            chatEventRepository.sendChatEvent(chatEvent)
        }
        Timber.d("Uploaded ${events.size} events now that chat has been created")
    }
}
