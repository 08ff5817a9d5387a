/*
 * Calls the current captcha endpoint synchronously and hands the response to the shared checks and
 * URL assembly in BaseCaptchaApi.
 */
package com.gallavio.captcha.sapi;

import app.http.ServiceBuilder;

public class CurrentCaptchaApi extends BaseCaptchaApi {

    public CurrentCaptchaApi(ServiceBuilder serviceBuilder, String serverUrl) {
        super(serviceBuilder, serverUrl);
    }

    @Override
    public String getCaptchaUrl() throws Exception {
        return extractCaptchaUrl(captchaSapi.getCaptchaUrl().execute());
    }
}
