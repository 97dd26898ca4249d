/*
 * Configures an OkHttp client builder: one extension sets connect, read and write timeouts,
 * picking the longer debug values when asked, and the other adds a request logger. Both return the
 * builder, so calls can be chained.
 */
package com.melvinia.beacon.internal.core.extensions

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

const val CONNECT_TIMEOUT = 30L
const val READ_WRITE_TIMEOUT = 30L
const val DEBUG_CONNECT_TIMEOUT = 240L
const val DEBUG_READ_WRITE_TIMEOUT = 240L

internal fun OkHttpClient.Builder.defaultTimeouts(debugTimeouts: Boolean): OkHttpClient.Builder {
    val connectTimeout = if (debugTimeouts) DEBUG_CONNECT_TIMEOUT else CONNECT_TIMEOUT
    val readWriteTimeout = if (debugTimeouts) DEBUG_READ_WRITE_TIMEOUT else READ_WRITE_TIMEOUT

    connectTimeout(connectTimeout, TimeUnit.SECONDS)
    readTimeout(readWriteTimeout, TimeUnit.SECONDS)
    return writeTimeout(readWriteTimeout, TimeUnit.SECONDS)
}

internal fun OkHttpClient.Builder.addLoggingInterceptors(): OkHttpClient.Builder {
    return this.addInterceptor(
        HttpLoggingInterceptor().apply {
            // BODY level logs headers and complete bodies of each request and response.
            level = HttpLoggingInterceptor.Level.BODY
        }
    )
}
