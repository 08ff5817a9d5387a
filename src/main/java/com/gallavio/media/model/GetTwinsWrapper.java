package com.gallavio.media.model;

import gson.Expose;
import gson.SerializedName;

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
