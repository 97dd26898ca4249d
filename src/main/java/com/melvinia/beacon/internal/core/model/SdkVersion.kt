/*
 * Parses a version string once into numbers and orders versions by them.
 */
package com.melvinia.beacon.internal.core.model

/**
 * A dotted version ("2.1.2"), compared number by number; compareTo gives -1, 0 or 1.
 */
class SdkVersion(val value: String) : Comparable<SdkVersion> {

    /**
     * Non-numeric parts count as 0, so "2.x" parses as [2, 0].
     */
    private val parts = value.split('.').map { it.toIntOrNull() ?: 0 }

    override fun compareTo(other: SdkVersion): Int {
        // Missing parts count as 0, so "2.1" equals "2.1.0". "2.10" is above "2.9" because 10 > 9.
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) return diff.coerceIn(-1, 1)
        }
        return 0
    }

    companion object {
        val DEFAULT = SdkVersion("0.0.0")
    }
}
