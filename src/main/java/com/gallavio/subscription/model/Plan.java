/*
 * Describes one subscription plan as Gson maps it to and from JSON, with one field per key; boxed
 * types let a missing key stay null. Callers read and change it through getter and setter pairs.
 * Two accessors differ from plain field access: getNolimit turns null into false, and
 * isAutoRenewal returns a primitive that starts as true.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Plan implements Serializable {


    /**
     * Known values for the period field; period itself is a free string, so nothing in this class
     * checks it against these constants.
     */
    public static final String SUBSCRIPTION_PERIOD_MONTH = "month";
    public static final String SUBSCRIPTION_PERIOD_FOREVER = "forever";

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("price")
    private Double price;

    @Expose
    @SerializedName("quota")
    private String quota;

    @Expose
    @SerializedName("period")
    private String period;

    /**
     * Starts as null, so a plan without a "packages" key gives callers null rather than an empty
     * list; check for null before iterating.
     */
    @Expose
    @SerializedName("packages")
    private List<String> packages = null;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("activateable")
    private Boolean activateable;

    /**
     * The leading underscore is needed because default is a reserved word in Java; SerializedName
     * still ties the field to the key "default".
     */
    @Expose
    @SerializedName("default")
    private Boolean _default;

    @Expose
    @SerializedName("messagecode")
    private String messagecode;

    @Expose
    @SerializedName("premium")
    private Boolean premium;

    @Expose
    @SerializedName("businessvalue")
    private Integer businessvalue;

    @Expose
    @SerializedName("paymenttype")
    private String paymentType;

    @Expose
    @SerializedName("currency")
    private String currency;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("displayname")
    private String displayname;

    @Expose
    @SerializedName("nolimit")
    private Boolean nolimit;

    /**
     * The class has only the implicit no-arg constructor, so Gson runs this initializer before
     * reading. A response without "isautorenewal" therefore keeps true, while an explicit false
     * overwrites it.
     */
    @Expose
    @SerializedName("isautorenewal")
    private boolean isAutoRenewal = true;


    public Boolean getActivateable() {
        return activateable;
    }

    public Integer getBusinessvalue() {
        return businessvalue;
    }

    public String getCurrency() {
        return currency;
    }

    public Boolean getDefault() {
        return _default;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getMessage() {
        return message;
    }

    public String getMessagecode() {
        return messagecode;
    }

    public String getName() {
        return name;
    }

    /**
     * A null value becomes false, so a missing "nolimit" key reads as limited. Unboxing happens
     * only after the null check, which avoids a NullPointerException.
     */
    public boolean getNolimit() {
        return nolimit != null && nolimit;
    }

    public List<String> getPackages() {
        return packages;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPeriod() {
        return period;
    }

    public Boolean getPremium() {
        return premium;
    }

    public Double getPrice() {
        return price;
    }

    public String getQuota() {
        return quota;
    }

    public boolean isAutoRenewal() { return isAutoRenewal; }

    public void setActivateable(Boolean activateable) {
        this.activateable = activateable;
    }

    /**
     * Unlike most setters here, this one takes a primitive, so null can never be stored in this
     * field.
     */
    public void setAutoRenewal(boolean autoRenewal) { isAutoRenewal = autoRenewal; }

    public void setBusinessvalue(Integer businessvalue) {
        this.businessvalue = businessvalue;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDefault(Boolean _default) {
        this._default = _default;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessagecode(String messagecode) {
        this.messagecode = messagecode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNolimit(Boolean nolimit) {
        this.nolimit = nolimit;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPremium(Boolean premium) {
        this.premium = premium;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

}
