/*
 * Reads string preferences, treating a missing key or stored null as an empty string or given
 * default.
 */
package com.melvinia.beacon.internal.core.extensions

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key, null) ?: ""
internal fun SharedPreferences.getStringOrDefault(key: String, defaultValue: String): String {
    return getString(key, null) ?: defaultValue
}
