package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Wrapper for responses that hold their data inside an object named "media".
 */
public class GetMediaWrapper implements Serializable {

    @Expose
    @SerializedName("media")
    private List<Item> media = null;

    /**
     * Defaults to false, so a response without "more" is treated as the last page.
     */
    @Expose
    @SerializedName("more")
    private boolean more = false; /* no more data */

    public List<Item> getMedia() {
        return media;
    }

    public boolean hasMore() {
        return more;
    }
}
