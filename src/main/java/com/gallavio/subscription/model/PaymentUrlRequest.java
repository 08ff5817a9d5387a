/*
 * Request body that wraps a Subscription under the JSON key "subscription". It has no getter, and
 * the subscription can be set only through the constructor.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentUrlRequest implements Serializable {

    @Expose
    @SerializedName("subscription")
    private final Subscription subscription;

    public PaymentUrlRequest(Subscription subscription){
        this.subscription = subscription;
    }

}
