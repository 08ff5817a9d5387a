/*
 * Shared logic for fetching a captcha image address: subclasses choose which captcha endpoint to
 * call, then pass the response to extractCaptchaUrl. That method checks in a fixed order, HTTP
 * status first, then a body error, then missing data. Only after those checks does it join the
 * portal address and the image path, and it fails if the captcha is inactive.
 */
package com.gallavio.captcha.sapi;

import com.gallavio.captcha.model.CaptchaInfo;
import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.captcha.model.NotActiveCaptchaException;
import com.gallavio.sapi.BaseApiWrapper;

import app.http.ServiceBuilder;

import retrofit2.Response;

abstract class BaseCaptchaApi implements CaptchaApi {

    /**
     * Package-private so subclasses can call the endpoint; built once for the server URL given to
     * the constructor.
     */
    CaptchaSapi captchaSapi;

    BaseCaptchaApi(ServiceBuilder serviceBuilder, String serverUrl) {
        captchaSapi = serviceBuilder.createServiceForUrl(CaptchaSapi.class, serverUrl);
    }

    private void checkSuccess(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception {
        if (!response.isSuccessful()){
            String code = response.code() + " " + response.message();
            throw new Exception("Error getting the captcha url: " + code);
        }
    }

    private void checkError(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception {
        if(response.isSuccessful() && response.body() != null && response.body().getError() != null) {
            throw new Exception("Error getting the captcha url: " + response.body().getError().toString());
        }
    }

    private String formatUrl(CaptchaInfo captchaInfo) throws NotActiveCaptchaException {
        if (!captchaInfo.isActive()) {
            throw new NotActiveCaptchaException();
        }
        // Plain concatenation with no separator added: url "portal/" and file "c1.png" give
        // "portal/c1.png".
        return String.format("%s%s", captchaInfo.getUrl(), captchaInfo.getFileName());
    }

    protected String extractCaptchaUrl(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception {
        checkSuccess(response);
        checkError(response);

        if (!response.isSuccessful() || response.body() == null || response.body().getData() == null) {
            throw new Exception("Unknown captcha value");
        }
        return formatUrl(response.body().getData().getCaptchaInfo());
    }
}
