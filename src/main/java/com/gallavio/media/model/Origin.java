package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where an item comes from, e.g. "omh", "facebook", "dropbox".
 */
public class Origin implements Serializable {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
