/*
 * Builds an optional OkHttp interceptor that runs certificate transparency checks on every
 * connection. It does so only when the customization enables them, and returns null otherwise.
 * Failed checks are logged and sent to Crashlytics as non-fatal exceptions. Passing checks produce
 * no output.
 */
package com.gallavio.client.controller

import com.babylon.certificatetransparency.CTLogger
import com.babylon.certificatetransparency.VerificationResult
import com.babylon.certificatetransparency.certificateTransparencyInterceptor
import com.gallavio.client.customization.Customization
import com.gallavio.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Interceptor

class CertificateTransparencyProvider {

    companion object {
        @JvmStatic
        fun createInterceptor(customization: Customization): Interceptor? {
            return if (customization.isCertificateTransparencyEnabled) {
                certificateTransparencyInterceptor {
                    includeHost("*.*")
                    setLogger(object : CTLogger {
                        override fun log(host: String, result: VerificationResult) {
                            // Only failures are reported; successful verification results are
                            // ignored by the logger.
                            if (result is VerificationResult.Failure) {
                                Log.error("CertificateTransparency", VerificationFailureMessage(host, result))
                                FirebaseCrashlytics.getInstance()
                                    .recordException(CertificateTransparencyFailure(result.toString()))
                            }
                        }
                    })
                }
            } else null
        }
    }

    /**
     * Wraps the failure text so Crashlytics records it under its own exception type rather than as
     * a generic Exception.
     */
    private class CertificateTransparencyFailure(msg: String) : Exception(msg)
}
