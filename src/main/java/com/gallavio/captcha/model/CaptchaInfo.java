/*
 * Gson-mapped captcha details from the server: an image path, an active flag and a portal address,
 * read-only once deserialized because only getters exist.
 */
package com.gallavio.captcha.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CaptchaInfo implements Serializable {

    @SerializedName("imagepath")
    private String fileName;
    @SerializedName("active")
    private boolean isActive;
    @SerializedName("portalurl")
    private String url;

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return isActive;
    }
}
