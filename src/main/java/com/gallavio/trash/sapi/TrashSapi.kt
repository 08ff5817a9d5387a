/*
 * Retrofit endpoint declarations for trash. They count trashed items, empty the trash, and count
 * soft-deleted items per media type, each as a single-shot Single.
 */
package com.gallavio.trash.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.trash.model.TrashItemsCount
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.POST

interface TrashSapi {

    @GET("/sapi/trash?action=count")
    fun getItemsCount(): Single<BaseApiWrapper<TrashItemsCount>>

    /**
     * The response body is returned unparsed, with no model conversion.
     */
    @POST("/sapi/media/trash?action=empty")
    fun emptyTrash(): Single<ResponseBody>

    /**
     * onlysoftdelete=true limits the count to soft-deleted pictures. The video, audio and file
     * calls below differ only in media path.
     */
    @GET("/sapi/media/picture?action=count&onlysoftdelete=true")
    fun getPictureItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    @GET("/sapi/media/video?action=count&onlysoftdelete=true")
    fun getVideoItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    @GET("/sapi/media/audio?action=count&onlysoftdelete=true")
    fun getAudioItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    @GET("/sapi/media/file?action=count&onlysoftdelete=true")
    fun getFileItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>
}
