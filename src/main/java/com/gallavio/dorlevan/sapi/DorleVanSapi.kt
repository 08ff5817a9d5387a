package com.gallavio.dorlevan.sapi

import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.b0_2

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DorleVanSapi {

    @GET("/sapi/media/set?action=list-media-sets")
    fun getMediaLinks(
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String? = null
    ): b0_2<BaseApiWrapper<MediaGetLinksResponse>>

    @POST("/sapi/media/set?action=delete")
    fun deleteMediaLinks(
        @Body deleteRequest: BaseApiWrapper<DeleteMediaLinksRequest>
    ): b0_2<okhttp3.b0_2>
}
