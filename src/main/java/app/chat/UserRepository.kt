/*
 * Stores chat users by mapping API user objects to database entities before handing them to the
 * DAO, and reads stored entities back by id.
 */
package app.chat

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.data.remote.chat.UserApi

class UserRepository internal constructor(
  private val userDao: UserDao,
  private val mapper: ChatMapper
) {

  /**
   * Returns the Long that the DAO insert yields for the mapped entity.
   */
  fun saveUser(user: UserApi): Long = userDao.insert(mapper.toUserDB(user))

  fun findUserById(id: Long): UserDB = userDao.loadUserById(id)
}
