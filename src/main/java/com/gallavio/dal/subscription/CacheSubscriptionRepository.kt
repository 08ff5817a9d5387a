package com.gallavio.dal.subscription

import com.gallavio.subscription.model.SubscriptionAPIWrapper

import io.reactivex.l_2

/**
 * All reads and writes go through cacheManager; this class keeps no state of its own.
 */
class CacheSubscriptionRepository(private val cacheManager: SubscriptionStorage) : WritableSubscriptionRepository {

    override fun putSubscription(newSubscription: SubscriptionAPIWrapper) {
        cacheManager.saveSubscription(newSubscription)
    }

    override fun getSubscription(): l_2<SubscriptionAPIWrapper> {
        return cacheManager.fromCache
    }
}
