/*
 * Fetches the subscription from the API on the io scheduler and, when a value arrives, saves it to
 * the storage before passing it on to the subscriber. A request that yields no value or fails
 * saves nothing, because doOnSuccess runs only on success.
 */
package com.gallavio.dal.subscription;

import app.subscription.api.SubscriptionApi;

import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.Maybe;

public class SubscriptionProviderImpl implements SubscriptionProvider {

    private final SubscriptionApi api;
    private final SubscriptionStorage storage;

    public SubscriptionProviderImpl(SubscriptionApi api, SubscriptionStorage storage) {
        this.api = api;
        this.storage = storage;
    }

    @Override
    public Maybe<SubscriptionAPIWrapper> getSubscription() {
        return api.getSubscription()
                .toMaybe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSuccess(subscription -> storage.saveSubscription(subscription));
    }
}
