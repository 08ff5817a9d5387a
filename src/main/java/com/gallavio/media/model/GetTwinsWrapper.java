/*
 * Gson model for a response whose "ids" key holds a list of numeric ids. The list stays null when
 * the key is absent.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetTwinsWrapper implements Serializable {

    @Expose
    @SerializedName("ids")
    private List<Long> ids = null;

    public List<Long> getIds() {
        return ids;
    }
}
