/*
 * Fetches the featured audio track list over HTTP through a Retrofit service and converts it into
 * media items. The constructor builds the Retrofit instance with a request interceptor on the
 * OkHttp client and a Gson converter, and fetchTracks then runs the call synchronously on the
 * calling thread.
 */
package app.media4;

import settings.AppSettings;
import app.featuredtracks.TrackListResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.featuredtracks.network.AudioTrackNetworkService;
import com.altarel.IMP.featuredtracks.network.RequestInterceptor;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class FeaturedTracksClient {

	public FeaturedTracksClient(Executor executor) {
		Retrofit retrofit = buildRetrofit(executor, new RequestInterceptor());
		service = retrofit.create(AudioTrackNetworkService.class);
	}

	/**
	 * Appends the converted tracks to resultList and returns the version field of the response.
	 */
	public long fetchTracks(List<MediaItem> resultList) {
		Call<TrackListResponse> audioTracks = service.getTracks();
		TrackListResponse responseBody = null;
		try {
			// execute() blocks the calling thread until the response arrives.
			responseBody = audioTracks.execute().body();
			resultList.addAll(CloudItemConverter.toMediaItems(responseBody.tracks));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseBody.version;
	}

	private Retrofit buildRetrofit(Executor executor, okhttp3.Interceptor interceptor) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(interceptor);
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		// The callback executor applies only to calls made with enqueue, and the base URL comes
		// from the app settings.
		return new Retrofit.Builder()
				.baseUrl(AppSettings.getInstance().getFeaturedTracksBaseUrl())
				.addConverterFactory(GsonConverterFactory.create(gson))
				.callbackExecutor(executor)
				.client(builder.build())
				.build();
	}

	public AudioTrackNetworkService service;

}
