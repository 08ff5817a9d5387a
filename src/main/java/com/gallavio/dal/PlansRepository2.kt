package com.gallavio.dal

import com.gallavio.subscription.model.Plan
import io.reactivex.Maybe

/**
 * Repository for Plan entities.
 */
interface PlansRepository2 {

    /**
     * Completing empty means no plan, which the default provider treats as not activatable.
     */
    fun getPromotedPlan(): Maybe<Plan>
}
