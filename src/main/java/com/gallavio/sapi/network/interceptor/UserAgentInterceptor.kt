/*
 * OkHttp interceptor that sets the User-Agent header of every request to the string given at
 * construction, overwriting any existing value, then continues the chain.
 */
package com.gallavio.sapi.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

internal class UserAgentInterceptor(private val userAgent: String): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val updatedRequest = builder.header("User-Agent", userAgent).build()
        return chain.proceed(updatedRequest)
    }
}
