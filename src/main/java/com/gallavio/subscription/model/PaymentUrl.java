/*
 * Holds a single string mapped to the JSON key "userPaymentUrl". It is filled either by Gson from
 * a response or directly through the constructor, and read back through its getter.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentUrl implements Serializable{

    @Expose
    @SerializedName("userPaymentUrl")
    private String userPaymentUrl;

    public PaymentUrl(String userPaymentUrl) {
        this.userPaymentUrl = userPaymentUrl;
    }

    public String getUserPaymentUrl() {
        return userPaymentUrl;
    }

}
