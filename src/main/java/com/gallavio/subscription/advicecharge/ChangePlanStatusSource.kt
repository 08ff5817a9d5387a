package com.gallavio.subscription.advicecharge

import com.gallavio.subscription.model.Plan
import io.reactivex.Single

/**
 * Asks how the plan change paid for in the given transaction ended.
 */
interface ChangePlanStatusSource {
    fun checkChangePlanStatus(plan: Plan, transactionId: String): Single<ChangePlanStatus>
}
