/*
 * Models a subscription as Gson exchanges it: the plan name, a Status enum, a nested Premium block
 * and several timestamps left as unparsed strings. It is read from ConfirmChangePlanResponse and
 * sent inside PaymentUrlRequest. Every field has a plain getter and setter with no validation.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subscription implements Serializable {

    @Expose
    @SerializedName("plan")
    private String plan;

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("activated")
    private String activated;

    @Expose
    @SerializedName("laststatuschange")
    private String laststatuschange;

    @Expose
    @SerializedName("nextrenewal")
    private String nextrenewal;

    @Expose
    @SerializedName("premium")
    private Premium premium;

    @SerializedName("deletedate")
    private String deleteDate;

    /**
     * SerializedName makes Gson use the lowercase forms, so "payment_required" maps to
     * PAYMENT_REQUIRED. A string that matches none of these yields a null status, not UNKNOWN.
     */
    public enum Status {
        @SerializedName("active")
        ACTIVE,
        @SerializedName("canceled")
        CANCELED,
        @SerializedName("migrated")
        MIGRATED,
        @SerializedName("payment_required")
        PAYMENT_REQUIRED,
        @SerializedName("unknown")
        UNKNOWN
    }

    public String getActivated() {
        return activated;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public String getLaststatuschange() {
        return laststatuschange;
    }

    public String getNextrenewal() {
        return nextrenewal;
    }

    public String getPlan() {
        return plan;
    }

    public Premium getPremium() {
        return premium;
    }

    public Status getStatus() {
        return status;
    }

    public void setActivated(String activated) {
        this.activated = activated;
    }

    public void setDeleteDate(String deleteDate) {
        this.deleteDate = deleteDate;
    }

    public void setLaststatuschange(String laststatuschange) {
        this.laststatuschange = laststatuschange;
    }

    public void setNextrenewal(String nextrenewal) {
        this.nextrenewal = nextrenewal;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPremium(Premium premium) {
        this.premium = premium;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

}
