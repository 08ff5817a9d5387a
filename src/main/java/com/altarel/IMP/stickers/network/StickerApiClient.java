/*
 * Builds a Retrofit client for the sticker service and fetches categories with it. The base URL
 * comes from AppSettings, JSON is parsed with Gson, and requests go through OkHttp with a
 * RequestInterceptor attached. fetchCategories runs getCategories as a blocking call, converts
 * each JSON category into the model type and appends the results to the caller's list.
 */
package com.altarel.IMP.stickers.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.featuredtracks.network.RequestInterceptor;
import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Interceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import settings.AppSettings;

final class StickerApiClient {

    public StickerNetworkService service;

    public StickerApiClient(Executor uiExecutor) {

        Retrofit retrofit = buildRetrofit(uiExecutor, new RequestInterceptor());
        service = retrofit.create(StickerNetworkService.class);
    }

    private Retrofit buildRetrofit(Executor uiExecutor, Interceptor interceptor) {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addInterceptor(interceptor);

        Gson gson = new GsonBuilder().create();
        String baseUrl = AppSettings.getInstance().getStickerServiceUrl();

        // callbackExecutor only affects asynchronous enqueue callbacks; fetchCategories uses
        // execute, so the executor is not used there.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(uiExecutor)
                .client(okHttpClientBuilder.build())
                .build();
    }

    public long fetchCategories(List<StickerCategory> categories)
    {
        Call<StickersResultJson> call = service.getCategories();

        try
        {
            // execute blocks the current thread until the response arrives.
            Response<StickersResultJson> response = call.execute();

            StickersResultJson responseData = response.body();
            categories.addAll(toCategories(responseData.categories));

            return responseData.expiryDate;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Converts the entries in order; the list must be non-null.
     */
    public static Collection<? extends StickerCategory> toCategories(List<StickerCategoryJson> list)
    {
        ArrayList<StickerCategory> result = new ArrayList<>();

        for(StickerCategoryJson category : list)
        {
            result.add(StickerCategoryJson.toStickerCategory(category));
        }

        return result;
    }
}
