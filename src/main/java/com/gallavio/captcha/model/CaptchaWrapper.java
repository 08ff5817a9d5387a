/*
 * Gson-mapped envelope whose "captchaurl" key holds the CaptchaInfo with the captcha's details.
 */
package com.gallavio.captcha.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CaptchaWrapper implements Serializable {

    @SerializedName("captchaurl")
    private CaptchaInfo captchaInfo;

    public CaptchaInfo getCaptchaInfo() {
        return captchaInfo;
    }
}
