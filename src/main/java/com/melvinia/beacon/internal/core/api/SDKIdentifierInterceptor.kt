/*
 * An OkHttp interceptor that adds an origin header and a fixed release header to each request,
 * then passes it on down the chain.
 */
package com.melvinia.beacon.internal.core.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class SDKIdentifierInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) {
            throw RuntimeException("Interceptor.chain is null")
        }
        val originalRequest: Request = chain.request().newBuilder()
            .header(originHeaderKey, originHeaderValue)
            .header(releaseHeaderKey, "2.1.2")
            .build()
        return chain.proceed(originalRequest)
    }

    companion object {
        private const val originHeaderKey: String =
            "Melvinia-Origin"
        private const val originHeaderValue: String =
            "Beacon-Android"
        private const val releaseHeaderKey: String =
            "Melvinia-Release"
    }
}
