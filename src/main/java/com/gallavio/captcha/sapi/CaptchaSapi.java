package com.gallavio.captcha.sapi;

import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The server's captcha calls: the current one and the one of servers before SAPI 21.
 */
interface CaptchaSapi {

    @GET("/sapi/system/captcha?action=get")
    Call<BaseApiWrapper<CaptchaWrapper>> getCaptchaUrl();

    @GET("/sapi/captcha?action=get")
    Call<BaseApiWrapper<CaptchaWrapper>> getCaptchaUrlPreV21();
}
