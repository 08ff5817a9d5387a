package com.gallavio.ralvirex.sapi;

import com.gallavio.ralvirex.model.RalviRexValidateRequest;
import com.gallavio.ralvirex.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Social sign-in: exchanges the provider's tokens for the server's session tokens.
 */
public interface RalviRexSapi {

    @POST("/sapi/login/ralvirex?action=validate")
    Single<BaseApiWrapper<ValidateTokens>> validate(@Body BaseApiWrapper<RalviRexValidateRequest> request);
}
