/*
 * Exposes a SubscriptionStorage as a writable subscription repository, passing each write to
 * saveSubscription and each read to loadSubscription without caching or changing anything itself.
 */
package com.gallavio.dal.subscription

import com.gallavio.subscription.model.SubscriptionAPIWrapper

import io.reactivex.Maybe

class CacheSubscriptionRepository(private val cacheManager: SubscriptionStorage) : WritableSubscriptionRepository {

    override fun putSubscription(newSubscription: SubscriptionAPIWrapper) {
        cacheManager.saveSubscription(newSubscription)
    }

    override fun getSubscription(): Maybe<SubscriptionAPIWrapper> {
        return cacheManager.loadSubscription()
    }
}
