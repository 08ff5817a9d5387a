/*
 * Stand-in for the certificate transparency library (com.babylon.certificatetransparency is not
 * served by Maven Central). Only what CertificateTransparencyProvider calls: an OkHttp interceptor
 * built by certificateTransparencyInterceptor { }, its host patterns and its logger. It checks that
 * the server's leaf certificate carries embedded SCTs; it does not verify their signatures (that
 * needs the published log list).
 */
@file:JvmName("CertificateTransparency")

package com.babylon.certificatetransparency

import okhttp3.Interceptor
import okhttp3.Response
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException

interface CTLogger {
    fun log(host: String, result: VerificationResult)
}

sealed class VerificationResult {
    sealed class Success : VerificationResult() {
        object InsecureConnection : Success() {
            override fun toString() = "Success: SCT not enabled for insecure connection"
        }

        object Trusted : Success() {
            override fun toString() = "Success: SCTs present"
        }
    }

    sealed class Failure : VerificationResult() {
        object NoCertificates : Failure() {
            override fun toString() = "Failure: No certificates"
        }

        object NoScts : Failure() {
            override fun toString() = "Failure: This certificate does not have any Signed Certificate Timestamps in it"
        }
    }
}

class CTInterceptorBuilder {
    private val hosts = mutableListOf<Regex>()
    private var logger: CTLogger? = null
    private var failOnError = true

    fun includeHost(vararg patterns: String): CTInterceptorBuilder {
        patterns.forEach { pattern ->
            hosts += Regex(pattern.split("*").joinToString(".+") { Regex.escape(it) })
        }
        return this
    }

    fun setLogger(logger: CTLogger): CTInterceptorBuilder {
        this.logger = logger
        return this
    }

    fun setFailOnError(failOnError: Boolean): CTInterceptorBuilder {
        this.failOnError = failOnError
        return this
    }

    fun build(): Interceptor = Interceptor { chain ->
        val host = chain.request().url().host()
        if (hosts.none { it.matches(host) }) {
            return@Interceptor chain.proceed(chain.request())
        }
        val result = verify(chain)
        logger?.log(host, result)
        if (result is VerificationResult.Failure && failOnError) {
            throw SSLPeerUnverifiedException("Certificate transparency failed: $result")
        }
        chain.proceed(chain.request())
    }

    private fun verify(chain: Interceptor.Chain): VerificationResult {
        val handshake = chain.connection()?.handshake() ?: return VerificationResult.Success.InsecureConnection
        val leaf = handshake.peerCertificates().firstOrNull() as? X509Certificate
            ?: return VerificationResult.Failure.NoCertificates
        return if (leaf.getExtensionValue(SCT_EXTENSION_OID) != null) {
            // Unlike the library, whose Trusted result lists the SCTs it verified, this Trusted
            // object holds nothing, so a logger learns only that the extension exists.
            VerificationResult.Success.Trusted
        } else {
            VerificationResult.Failure.NoScts
        }
    }

    private companion object {
        const val SCT_EXTENSION_OID = "1.3.6.1.4.1.11129.2.4.2"
    }
}

fun certificateTransparencyInterceptor(init: CTInterceptorBuilder.() -> Unit = {}): Interceptor =
    CTInterceptorBuilder().apply(init).build()
