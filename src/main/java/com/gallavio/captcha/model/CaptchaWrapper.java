package com.gallavio.captcha.model;

import ag.c_2;

import java.io.Serializable;

/**
 * Data envelope of the captcha response; extractCaptchaUrl reads captchaInfo from it.
 */
public class CaptchaWrapper implements Serializable {

    @c_2("captchaurl")
    private CaptchaInfo captchaInfo;

    public CaptchaInfo getCaptchaInfo() {
        return captchaInfo;
    }
}
