package com.gallavio.sapi.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the client's identity to every request: the device id and the client credential (Base64).
 */
class CredentialsInterceptor(private val username: String, private val password: String?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder().header("x-gallavio-device-id", username)
        if (password != null) {
            builder.header("x-gallavio-client", password)
        }
        return chain.proceed(builder.build())
    }
}
