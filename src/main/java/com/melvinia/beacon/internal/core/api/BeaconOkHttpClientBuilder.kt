/*
 * Chained setters collect the options, and build() turns them into an OkHttp client. build() can
 * be called again to get another client with the same settings.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.extensions.addLoggingInterceptors
import com.melvinia.beacon.internal.core.extensions.defaultTimeouts
import okhttp3.OkHttpClient

/**
 * The SDK's HTTP client: SDK identifier and device id headers on every call, request logging
 * only when logs are enabled.
 */
class BeaconOkHttpClientBuilder {
    private var debugTimeouts = false
    private var logsEnabled = false
    private var deviceIdInterceptor: DeviceIdInterceptor? = null

    fun withDebugTimeouts(debugTimeouts: Boolean) = apply { this.debugTimeouts = debugTimeouts }

    fun withLogsEnabled(logsEnabled: Boolean) = apply { this.logsEnabled = logsEnabled }

    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor) = apply { deviceIdInterceptor = interceptor }

    /**
     * Application interceptors run in the order they are added, so the logging added last sees the
     * request with both headers already set.
     */
    fun build(): OkHttpClient = OkHttpClient.Builder()
        .defaultTimeouts(debugTimeouts)
        .addInterceptor(SDKIdentifierInterceptor())
        .apply {
            // No device id header is added unless withDeviceIdInterceptor was called before
            // build().
            deviceIdInterceptor?.let { addInterceptor(it) }
            if (logsEnabled) addLoggingInterceptors()
        }
        .build()
}
