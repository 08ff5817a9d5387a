package com.gallavio.captcha.model;

import ag.c_2;

import java.io.Serializable;

/**
 * Captcha location sent by the server. BaseCaptchaApi joins url and fileName once it has checked
 * isActive.
 */
public class CaptchaInfo implements Serializable {

    @c_2("imagepath")
    private String fileName;
    @c_2("active")
    private boolean isActive;
    @c_2("portalurl")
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
