/*
 * Fetches the payment URL for a plan by its name from SAPI, emitting the URL string or failing the
 * Single with a SAPIException built from the response error.
 */
package com.gallavio.subscription.advicecharge

import com.gallavio.sapi.SAPIException
import com.gallavio.subscription.model.PaymentUrl
import com.gallavio.subscription.model.Plan
import io.reactivex.Single
import app.subscription.api.SubscriptionApi

/**
 * A payment url provider from SAPI.
 *
 * @param subscriptionClient client to access the payment url.
 */
class PaymentUrlProvider(
    private val subscriptionClient: SubscriptionApi
) : PaymentUrlSource {

    override fun getPaymentUrl(plan: Plan): Single<String> {
        return subscriptionClient.getUserPaymentUrl(plan.name)
            .map { response ->
                val error = response.error
                if (error == null) {
                    // With no error, the data is cast to PaymentUrl; if the data is null or of
                    // another type, the cast throws and the Single errors instead.
                    val paymentUrlResult = response.data as PaymentUrl
                    paymentUrlResult.userPaymentUrl
                } else {
                    throw SAPIException(error.code, error.message)
                }
            }
    }

    override fun getTransactionIdParam(): String = "aocTransID"
}
