/*
 * OkHttp interceptor that stamps each outgoing request with a freshly generated random UUID in the
 * x-request-id header, replacing any value already set, before passing it down the chain.
 */
package com.gallavio.sapi.network.interceptor

import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

internal class RequestIdInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val headerValue = UUID.randomUUID().toString()
        val updatedRequest = builder.header(
            "x-request-id",
            headerValue
        ).build()
        return chain.proceed(updatedRequest)
    }
}
