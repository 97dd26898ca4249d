/*
 * Abstracts reading a version name, so callers depend only on this interface.
 */
package com.melvinia.beacon.internal.core.util

interface ApplicationInformation {
    fun versionName(): String
}
