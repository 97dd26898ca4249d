/*
 * Keeps the current chat's envelope row, holding its customer and agent ids and whether it ended,
 * in the local database under the chat id from ChatSessionStore. saveChatEnvelope is the only
 * write path, and the remote fetch reuses it: it updates that id, saves the users and inserts the
 * mapped row. Every read goes through the stored chat id, so when no row matches it the reads fall
 * back to null or the placeholder customer.
 */
package app.chat

import app.data.api.DataSource
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiException

class ChatEnvelopeRepository internal constructor(
  private val chatApiClient: ChatApiClient,
  private val chatDatastore: ChatSessionStore,
  private val chatDao: ChatEnvelopeDAO,
  private val userRepo: UserRepository,
  private val mapper: ChatMapper
) {

  /**
   * Nothing is caught here, so a failed fetch throws before saveChatEnvelope runs and leaves the
   * stored chat id and the cached row unchanged.
   */
  @Throws(ChatApiException::class)
  suspend fun getChatEnvelope(dataSource: DataSource): ChatEnvelopeDB? {
    // CACHE reads only the local copy and may return null; every other source goes to the network,
    // then stores and returns the fresh envelope.
    return when (dataSource) {
      DataSource.CACHE -> {
        findChatEnvelope(chatDatastore.chatId)
      }
      else -> {
        fetchChatEnvelopeFromApi()

      }
    }
  }

  private fun findChatEnvelope(chatId: String): ChatEnvelopeDB? {
    return chatDao.loadChatDB(chatId)

  }

  fun saveChatEnvelope(chatEnvelopeApi: ChatEnvelopeApi): ChatEnvelopeDB {

    // Save the envelope id as the chat id first, because every later lookup in this class finds the
    // envelope by that id.
    chatDatastore.chatId = chatEnvelopeApi.id

    // The customer is saved before the envelope row, so getCustomer can resolve the row's
    // customerId as soon as the row exists.
    userRepo.saveUser(chatEnvelopeApi.customer)

    // The agent is optional; when it is absent only the customer is saved.
    chatEnvelopeApi.agent?.let { agent ->
      userRepo.saveUser(agent)
    }

    val chatEnvelopeDb = mapper.toChatEnvelopeDB(chatEnvelopeApi)
    chatDao.insert(chatEnvelopeDb)
    return chatEnvelopeDb
  }

  /**
   * Null when there is no envelope for the chat id, when the envelope has no agent id, or when
   * findUserById finds nothing.
   */
  fun getAgent(): UserDB? {
    return findChatEnvelope(chatDatastore.chatId)
      ?.agentId
      ?.let(userRepo::findUserById)
  }

  fun updateAgent(agent: UserApi) {
    // An agent without an id is ignored. It is neither saved nor attached to the envelope.
    agent.id?.toLong()?.let {  agentId ->
      userRepo.saveUser(agent)
    // The row is chosen by the stored chat id, so only the active chat's envelope gets the new
    // agent.
    chatDao.updateAgent(agentId, chatDatastore.chatId)
    }
  }

  fun getCustomer(): UserDB {
    // If no envelope exists for the current chat id, the placeholder customer is returned.
    return findChatEnvelope(chatDatastore.chatId)
      ?.let { userRepo.findUserById(it.customerId) }
      ?: DefaultUsers.PLACEHOLDER_CUSTOMER_DB
  }

  fun getCustomerApi(): UserApi {
    // The user is mapped with isCustomer true, so even the placeholder customer comes back marked
    // as the customer.
    return mapper.toUserApi(getCustomer(), isCustomer = true) ?: DefaultUsers.PLACEHOLDER_CUSTOMER_API
  }


  // Loads the envelope for the stored chat id remotely and persists it locally
  @Throws(ChatApiException::class)
  private suspend fun fetchChatEnvelopeFromApi(): ChatEnvelopeDB {
    return chatApiClient.fetchChat(chatDatastore.chatId)
      .let(::saveChatEnvelope)
  }

}
