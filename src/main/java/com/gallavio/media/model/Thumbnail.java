/*
 * Holds one server-side thumbnail of an item, as read from JSON: its URL, an etag and its width
 * and height, which are exposed read-only through getters.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One server-side thumbnail of an item.
 */
public class Thumbnail implements Serializable {

    @SerializedName("url")
    private String url;

    @SerializedName("etag")
    private String etag;

    /**
     * These are primitive ints, so a response without width or height leaves them at 0 rather than
     * null.
     */
    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public String getUrl() {
        return url;
    }

    public String getEtag() {
        return etag;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
