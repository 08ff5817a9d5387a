package com.altarel.IMP.stickers.network;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The sticker service: the categories and when the list expires.
 */
interface StickerNetworkService {

    @GET("categories")
    Call<StickersResultJson> getCategories();
}
