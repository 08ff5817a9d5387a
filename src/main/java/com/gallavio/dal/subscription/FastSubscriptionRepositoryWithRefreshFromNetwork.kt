/*
 * Serves a subscription from a fast writable repository and falls back to a slower provider when
 * the fast one is empty, writing the slow result back into the fast one. When the fast repository
 * does return a value, that value is emitted at once, and a stale one also starts a detached
 * background fetch from the slow provider that overwrites the fast copy.
 */
package com.gallavio.dal.subscription

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.model.SubscriptionAPIWrapper

import io.reactivex.Maybe

import io.reactivex.schedulers.Schedulers

class FastSubscriptionRepositoryWithRefreshFromNetwork(private val fastRepository: WritableSubscriptionRepository,
    private val slowRepository: SubscriptionProvider): SubscriptionProvider {

    override fun getSubscription(): Maybe<SubscriptionAPIWrapper> =
        fastRepository.getSubscription()
            .doOnSuccess { subscriptionFromCache ->
                refreshSubscription(this, subscriptionFromCache)
            }
            .switchIfEmpty(
                slowRepository.getSubscription()
                    .doOnSuccess(FunctionConsumer(fastRepository::putSubscription))
            )
            .subscribeOn(Schedulers.io())

    private fun refreshSubscription(network: FastSubscriptionRepositoryWithRefreshFromNetwork, wrapper: SubscriptionAPIWrapper) {
        network.updateIfOld(wrapper)
    }

    /**
     * Math.abs makes a responsetime in the future count like one in the past; with the 60000 ms
     * limit, a value saved 61 seconds ago is old. A null responsetime makes the !! throw.
     */
    private fun isOld(wrapper: BaseApiWrapper<*>) =
        Math.abs(System.currentTimeMillis() - wrapper.responsetime!!) > EXPIRATION_TIME

    private fun updateIfOld(wrapper: SubscriptionAPIWrapper) {
        if (isOld(wrapper)) {
            // The caller never waits for this fetch, and onErrorComplete turns a failed call into
            // an empty completion, so the cached copy is then left as it is.
            slowRepository.getSubscription()
                .subscribeOn(Schedulers.io())
                .onErrorComplete()
                .subscribe(FunctionConsumer(fastRepository::putSubscription))
        }
    }

    companion object {
        internal const val EXPIRATION_TIME = 1 * 60 * 1000 //1m
    }
}
