/*
 * Gson model for a metadata response that holds the picture metadata list together with a media
 * server URL.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MetadataResponse implements Serializable {

    /**
     * The JSON key is "pictures", while the field and its accessors use the singular name picture.
     */
    @SerializedName("pictures")
    private List<PictureMetadata> picture;

    @SerializedName("mediaserverurl")
    private String mediaServerUrl;

    public String getMediaServerUrl() {
        return mediaServerUrl;
    }

    public List<PictureMetadata> getPicture() {
        return picture;
    }

    public void setMediaServerUrl(String mediaServerUrl) {
        this.mediaServerUrl = mediaServerUrl;
    }

    public void setPicture(List<PictureMetadata> picture) {
        this.picture = picture;
    }
}
