/*
 * Same as CurrentCaptchaApi, but it calls the getCaptchaUrlPreV21 endpoint; the checks and URL
 * assembly are shared through BaseCaptchaApi.
 */
package com.gallavio.captcha.sapi;

import app.http.ServiceBuilder;

public class PreV21CaptchaApi extends BaseCaptchaApi {

    public PreV21CaptchaApi(ServiceBuilder serviceBuilder, String serverUrl) {
        super(serviceBuilder, serverUrl);
    }

    @Override
    public String getCaptchaUrl() throws Exception {
        return extractCaptchaUrl(captchaSapi.getCaptchaUrlPreV21().execute());
    }
}
