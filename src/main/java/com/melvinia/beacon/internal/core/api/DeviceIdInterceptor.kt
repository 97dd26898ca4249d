/*
 * Copies each request with one added header and passes the copy down the chain.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends this install's id with every request.
 */
class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {
    /**
     * header() replaces any value already set under this name, and installId is read from the
     * datastore again for every request.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(DEVICE_ID_HEADER, datastore.installId).build())

    companion object {
        const val DEVICE_ID_HEADER = "Melvinia-Device-Id"
    }
}
