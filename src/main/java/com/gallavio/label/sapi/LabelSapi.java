/*
 * Retrofit interface for the label endpoints, where the action is chosen by a fixed query
 * parameter in the path. getCount returns a Call that the caller must execute or enqueue itself.
 * getLabel returns an RxJava Single, and its request body is wrapped in a BaseApiWrapper.
 */
package com.gallavio.label.sapi;

import com.gallavio.label.model.GetLabelRequest;
import com.gallavio.label.model.GetLabelWrapper;
import com.gallavio.label.model.LabelCountWrapper;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LabelSapi {

    @GET("/sapi/label?action=count")
    Call<BaseApiWrapper<LabelCountWrapper>> getCount(@Query("origin") String origin);

    @POST("/sapi/label?action=get")
    Single<BaseApiWrapper<GetLabelWrapper>> getLabel(@Body BaseApiWrapper<GetLabelRequest> body);
}
