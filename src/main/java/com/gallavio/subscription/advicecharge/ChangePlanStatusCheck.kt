/*
 * Turns the SAPI change-plan confirmation for a transaction id into a ChangePlanStatus by mapping
 * each response inside the returned Single.
 */
package com.gallavio.subscription.advicecharge

import com.gallavio.subscription.model.Plan
import io.reactivex.Single
import app.subscription.api.SubscriptionApi

/**
 * A change plan status check from SAPI.
 *
 * @param subscriptionClient client to access the status check.
 */
class ChangePlanStatusCheck(
    private val subscriptionClient: SubscriptionApi
) : ChangePlanStatusSource {

    override fun checkChangePlanStatus(plan: Plan, transactionId: String): Single<ChangePlanStatus> {
        return subscriptionClient.confirmChangePlan(transactionId)
            .map { response ->
                val error = response.error
                // Data is checked before error, so a response carrying both counts as Success with
                // the plan's display name; one with neither gives a Failure built with no
                // arguments.
                when {
                    response.data != null -> ChangePlanStatus.Success(plan.displayname)
                    error != null -> ChangePlanStatus.Failure(error.code)
                    else -> ChangePlanStatus.Failure()
                }
            }
    }
}
