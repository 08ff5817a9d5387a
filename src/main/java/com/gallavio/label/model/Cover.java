/*
 * Gson model for a cover: a boundary rectangle plus the numeric item id stored under the JSON key
 * "id". Both fields are marked @Expose, like those of Boundary.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Cover implements Serializable {

    @Expose
    @SerializedName("boundary")
    private Boundary boundary;

    @Expose
    @SerializedName("id")
    private long coverItemId;

    public Boundary getBoundary() {
        return boundary;
    }

    public long getCoverItemId() {
        return coverItemId;
    }

    public void setBoundary(Boundary boundary) {
        this.boundary = boundary;
    }

    /**
     * Takes a boxed Long that is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setCoverItemId(Long coverItemId) {
        this.coverItemId = coverItemId;
    }
}
