/*
 * Provides fixed users with fixed ids, -1 for the system author and 0 for a placeholder customer,
 * in both database and API form.
 */
package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.UserApi

object DefaultUsers {
    /** The author of system line items and of the help bot's typing indicator. */
    const val SYSTEM_AUTHOR_ID = -1L
    private const val PLACEHOLDER_CUSTOMER_ID = 0L

    val PLACEHOLDER_CUSTOMER_DB = UserDB(PLACEHOLDER_CUSTOMER_ID, null, null)
    val PLACEHOLDER_CUSTOMER_API = UserApi(id = PLACEHOLDER_CUSTOMER_ID, isCustomer = true)
    val SYSTEM_AUTHOR_API = UserApi(id = SYSTEM_AUTHOR_ID)
}
