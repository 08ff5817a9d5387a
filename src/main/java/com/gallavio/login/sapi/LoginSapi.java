package com.gallavio.login.sapi;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.POST;

/**
 * Login call of the server, used to open a new session when a call reports an expired one.
 */
public interface LoginSapi {

    @POST("/sapi/login?action=login")
    Call<ResponseBody> login();
}
