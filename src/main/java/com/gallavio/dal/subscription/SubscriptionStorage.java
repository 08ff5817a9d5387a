/*
 * Reads and writes one subscription record in the key-value store. Both methods use the same fixed
 * key, so a load asks for what the last save wrote.
 */
package com.gallavio.dal.subscription;

import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import io.reactivex.Maybe;

import app.store.Store;

public class SubscriptionStorage {

    private final Store store;

    public SubscriptionStorage(Store store) {
        this.store = store;
    }

    public Maybe<SubscriptionAPIWrapper> loadSubscription() {
        return store.getAsync("subscription_repository", SubscriptionAPIWrapper.class);
    }

    public void saveSubscription(SubscriptionAPIWrapper subscription) {
        store.put("subscription_repository", subscription);
    }
}
