/*
 * Retrofit builds calls from these declarations to page through shared links and to delete them,
 * each as a one-shot Single.
 */
package com.gallavio.dorlevan.sapi

import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DorleVanSapi {

    /**
     * Pass the previous page's cursor to continue; null leaves the parameter out.
     */
    @GET("/sapi/media/set?action=list-media-sets")
    fun getMediaLinks(
        @Query("limit") limit: Int,
        @Query("cursor") cursor: String? = null
    ): Single<BaseApiWrapper<MediaGetLinksResponse>>

    /**
     * Ids travel inside BaseApiWrapper, and the reply comes back unparsed.
     */
    @POST("/sapi/media/set?action=delete")
    fun deleteMediaLinks(
        @Body deleteRequest: BaseApiWrapper<DeleteMediaLinksRequest>
    ): Single<okhttp3.ResponseBody>
}
