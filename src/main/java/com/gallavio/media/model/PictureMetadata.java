/*
 * Gson model for a picture's metadata, holding its name, view URL, dates and size on top of
 * BaseMetadata. Only the view URL has an accessor.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

public class PictureMetadata extends BaseMetadata {


    @SerializedName("name")
    private String name;

    @SerializedName("viewurl")
    private String viewurl;

    @SerializedName("creationdate")
    private long creationDate;

    @SerializedName("modificationdate")
    private long modificationDate;

    @SerializedName("size")
    private long size;

    public String getViewurl() {
        return viewurl;
    }


}
