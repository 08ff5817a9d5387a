/*
 * Contract for getting the user's subscription asynchronously, possibly with no result.
 */
package com.gallavio.dal.subscription;

import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.Maybe;

public interface SubscriptionProvider {
    Maybe<SubscriptionAPIWrapper> getSubscription();
}
