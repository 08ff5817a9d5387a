/*
 * Supplies the log text for a failed transparency check; the host and result string are combined
 * only when get is called.
 */
package com.gallavio.client.controller

import com.babylon.certificatetransparency.VerificationResult
import functional.Supplier

internal class VerificationFailureMessage(
    private val host: String,
    private val result: VerificationResult
) : Supplier<String> {
    override fun get(): String = "Verification failed for $host: $result"
}
