/*
 * Declares a source of per-plan payment URLs, plus a fallback URL.
 */
package com.gallavio.subscription.aoc

import com.gallavio.subscription.model.Plan

import io.reactivex.Single

interface PaymentUrlSource {
    fun paymentUrl(plan: Plan): Single<String>

    fun fallbackUrl(): String
}
