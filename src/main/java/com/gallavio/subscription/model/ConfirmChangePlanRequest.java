/*
 * Request body that carries a TransactionId under the JSON key "subscription", so Gson writes it
 * as {"subscription":{"transactionId":...}}.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfirmChangePlanRequest implements Serializable {

    @Expose
    @SerializedName("subscription")
    private final TransactionId transactionId;

    public ConfirmChangePlanRequest(TransactionId transactionId) {
        this.transactionId = transactionId;
    }

}
