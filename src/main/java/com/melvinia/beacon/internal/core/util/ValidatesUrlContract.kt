/*
 * The URL check that callers depend on; URLValidator is one implementation.
 */
package com.melvinia.beacon.internal.core.util

interface ValidatesUrlContract {
    fun isUrlValid(url: String): Boolean
}
