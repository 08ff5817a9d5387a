package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Common part of the metadata entries: the item's server id.
 */
public class BaseMetadata implements Serializable {

    @SerializedName("id")
    private Long id;

    public Long getId() {
        return id;
    }
}
