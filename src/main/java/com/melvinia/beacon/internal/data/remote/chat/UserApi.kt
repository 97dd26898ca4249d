/*
 * Holds a chat user as parsed: every field is optional and isCustomer is false unless set.
 */
package com.melvinia.beacon.internal.data.remote.chat

data class UserApi(
    val id: Long? = null,
    val displayName: String? = null,
    val photo: String? = null,
    val isCustomer: Boolean = false
)
