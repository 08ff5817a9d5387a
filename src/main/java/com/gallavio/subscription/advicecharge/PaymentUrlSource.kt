package com.gallavio.subscription.advicecharge

import com.gallavio.subscription.model.Plan
import io.reactivex.Single

/**
 * Gives the payment page for a plan, and the query parameter that carries the transaction id
 * back in the page's result URL.
 */
interface PaymentUrlSource {
    fun getPaymentUrl(plan: Plan): Single<String>
    fun getTransactionIdParam(): String
}
