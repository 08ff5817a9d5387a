/*
 * Gson model for the payload of the label count call, holding a success string and a count under
 * the keys "success" and "count".
 */
package com.gallavio.label.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LabelCountWrapper implements Serializable {

    @SerializedName("success")
    private String success;

    @SerializedName("count")
    private Integer count;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

}
