/*
 * Handles JSON work: it supplies a Retrofit converter factory and typed adapters, with typeArgs
 * for parameterized types.
 */
package com.melvinia.beacon.internal.core

import retrofit2.Converter

interface BeaconParser {

    val converterFactory: Converter.Factory

    fun <T> adapter(type: Class<T>): BeaconParserAdapter<T>

    fun <T> adapter(type: Class<T>, vararg typeArgs: Class<*>): BeaconParserAdapter<T>
}
