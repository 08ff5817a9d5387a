/*
 * Holds the premium block nested under a Subscription's "premium" key: a Boolean flag plus from
 * and to values kept as raw strings with no date parsing. Enabled stays null when its key is
 * missing, so unboxing it needs a null check first.
 */
package com.gallavio.subscription.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Premium implements Serializable {

    @Expose
    @SerializedName("enabled")
    private Boolean enabled;

    @Expose
    @SerializedName("from")
    private String from;

    @Expose
    @SerializedName("to")
    private String to;

    public Boolean getEnabled() {
        return enabled;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

}
