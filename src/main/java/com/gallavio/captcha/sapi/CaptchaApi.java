/*
 * Contract for obtaining a captcha image address; implementations may throw on any failure.
 */
package com.gallavio.captcha.sapi;

public interface CaptchaApi {

    String getCaptchaUrl() throws Exception;
}
