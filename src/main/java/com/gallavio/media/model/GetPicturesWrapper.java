package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Wrapper for responses that hold their data inside an object named "pictures".
 */
public class GetPicturesWrapper implements Serializable {

    @Expose
    @SerializedName("pictures")
    private List<Picture> pictures = null;

    public List<Picture> getPictures() {
        return pictures;
    }
}
