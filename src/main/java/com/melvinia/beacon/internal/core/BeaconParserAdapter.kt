/*
 * Converts between a type and JSON; parsing a string or an okio source may return null.
 */
package com.melvinia.beacon.internal.core

import java.io.IOException
import okio.BufferedSource

interface BeaconParserAdapter<T> {
    fun fromJson(json: String): T?

    @Throws(IOException::class)
    fun fromJson(source: BufferedSource): T?

    fun toJson(obj: T): String
}
