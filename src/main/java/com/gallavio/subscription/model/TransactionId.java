/*
 * Wraps one transaction id string under the JSON key "transactionId". ConfirmChangePlanRequest
 * nests it under "subscription" when sending it.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionId implements Serializable{

    @Expose
    @SerializedName("transactionId")
    private final String transactionId;

    public TransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
