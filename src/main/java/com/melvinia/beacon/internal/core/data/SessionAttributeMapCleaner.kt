/*
 * Builds a new map and leaves the input unchanged. Keys that collide after trimming keep the entry
 * met later in iteration, so {" a": "1", "a": "2"} gives {"a": "2"}.
 */
package com.melvinia.beacon.internal.core.data

/**
 * Trims keys and values and drops entries whose key or value is blank.
 */
class SessionAttributeMapCleaner {
    fun clean(attributes: Map<String, String>): Map<String, String> =
        attributes.map { (key, value) -> key.trim() to value.trim() }
            .filter { (key, value) -> key.isNotEmpty() && value.isNotEmpty() }
            .toMap()
}
