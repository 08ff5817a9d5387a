package com.gallavio.media.sapi;

import com.gallavio.media.model.MetadataResponse;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Picture calls of the media API.
 */
public interface PictureClientSapi {

    /**
     * The user's favourite pictures, in the "pictures" list of the response.
     */
    @GET("/sapi/media/picture?action=get&favorite=true")
    Call<BaseApiWrapper<MetadataResponse>> getMetadataFavoritePictures();
}
