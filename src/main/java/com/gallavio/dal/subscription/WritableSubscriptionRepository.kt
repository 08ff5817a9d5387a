/*
 * Adds a write operation to SubscriptionProvider so that one repository can both serve and store a
 * subscription.
 */
package com.gallavio.dal.subscription

import com.gallavio.subscription.model.SubscriptionAPIWrapper

interface WritableSubscriptionRepository: SubscriptionProvider {
    fun putSubscription(subscription: SubscriptionAPIWrapper)
}
