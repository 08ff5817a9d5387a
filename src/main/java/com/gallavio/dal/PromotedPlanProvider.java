package com.gallavio.dal;

import com.gallavio.subscription.model.Plan;

import io.reactivex.Maybe;

/**
 * The plan to promote to the user, if any.
 */
public interface PromotedPlanProvider {
    Maybe<Plan> getPromotedPlan();
}
