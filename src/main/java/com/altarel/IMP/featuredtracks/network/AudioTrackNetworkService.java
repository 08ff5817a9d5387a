/*
 * Retrofit service: getTracks sends a GET for tracks under the client's base URL.
 */
package com.altarel.IMP.featuredtracks.network;

import app.featuredtracks.TrackListResponse;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The featured tracks service (under AppSettings.getFeaturedTracksBaseUrl()).
 */
public interface AudioTrackNetworkService {

    @GET("tracks")
    Call<TrackListResponse> getTracks();
}
