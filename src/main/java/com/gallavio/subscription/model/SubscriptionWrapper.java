package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Data of the subscription response: the subscription under the "subscription" key.
 */
public class SubscriptionWrapper implements Serializable {

    @Expose
    @SerializedName("subscription")
    private Subscription subscription;

    public Subscription getSubscription() {
        return subscription;
    }
}
