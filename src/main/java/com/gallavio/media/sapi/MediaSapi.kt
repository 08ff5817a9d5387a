/*
 * Retrofit interface for the /sapi/media HTTP endpoints, where every response arrives wrapped in
 * BaseApiWrapper. Most methods return an RxJava Single, which runs the request on subscription,
 * while getItemsForFolder and getValidationStatus return a Call that the caller executes itself.
 * Several methods share one path and differ only in query parameters and body type.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetItemsSharedViaLinkSetWrapper
import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.GetPicturesWrapper
import com.gallavio.media.model.GetTwinsWrapper
import com.gallavio.media.model.ItemValidationStatusWrapper
import com.gallavio.media.model.MetadataRequest
import com.gallavio.media.model.TimelineRequest
import com.gallavio.media.model.TimelineResponse
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.Single
import java.io.Serializable
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MediaSapi {

    /**
     * Body payload listing field names; getItems sends it inside BaseApiWrapper.
     */
    data class FieldRequest(
        val fields: List<String>
    ) : Serializable

    /**
     * Retrofit leaves a null limit, origins or offset out of the URL, and sends a list in origins
     * as a repeated origins parameter.
     */
    @POST("/sapi/media?action=get")
    fun getItems(
        @Query("limit") limit: Long? = null,
        @Query("origins") origins: List<String>? = null,
        @Body body: BaseApiWrapper<FieldRequest>? = null,
        @Query("offset") offset: Long? = null
    ): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * Same endpoint as getItems and getItemsForFolder; the request is carried entirely in the
     * MetadataRequest body.
     */
    @POST("/sapi/media?action=get")
    fun getItemsByIds(@Body json: BaseApiWrapper<MetadataRequest>): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * Returns a Call rather than a Single, matching the blocking getItemsForFolder of
     * MediaQueryService; a null folderid, limit or offset is left out of the query.
     */
    @POST("/sapi/media?action=get")
    fun getItemsForFolder(
            @Body json: BaseApiWrapper<MetadataRequest>,
            @Query("folderid") folderId: Long?,
            @Query("limit") limit: Long?,
            @Query("offset") offset: Long?
    ): Call<BaseApiWrapper<GetMediaWrapper>>

    /**
     * Sends and receives the same ItemValidationStatusWrapper type inside BaseApiWrapper.
     */
    @POST("/sapi/media?action=get-validation-status")
    fun getValidationStatus(@Body items: BaseApiWrapper<ItemValidationStatusWrapper>): Call<BaseApiWrapper<ItemValidationStatusWrapper>>

    /**
     * Form-encoded POST, so size, name and type go in the request body, not the URL.
     */
    @FormUrlEncoded
    @POST("/sapi/media/twins")
    fun getTwins(
        @Field("size") size: Long,
        @Field("name") name: String,
        @Field("type") type: String
    ): Single<BaseApiWrapper<GetTwinsWrapper>>

    /**
     * Same path as getTwins, but sent as a GET with the three values in the query string.
     */
    @GET("/sapi/media/twins")
    fun getTwinsCompat(
        @Query("size") size: Long,
        @Query("name") name: String,
        @Query("type") type: String
    ): Single<BaseApiWrapper<GetTwinsWrapper>>

    @GET("/sapi/media/alvelin?action=get")
    fun getAlveLin(): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * Same path as getAlveLin; only the action query changes what the call does.
     */
    @GET("/sapi/media/alvelin?action=import")
    fun importAlveLin(): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * The path fixes action=get and items=true, and the link id is appended as the id query
     * parameter; the response holds sets, each with its own items.
     */
    @GET("/sapi/media/set?action=get&items=true")
    fun getItemsSharedViaLink(@Query("id") linkId: Long): Single<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>>

    /**
     * limit and offset are non-null here, so both are always sent.
     */
    @POST("/sapi/media/picture?action=get")
    fun getPictures(
            @Body json: BaseApiWrapper<MetadataRequest>,
            @Query("limit") limit: Long,
            @Query("offset") offset: Long
    ): Single<BaseApiWrapper<GetPicturesWrapper>>

    /**
     * Posts a TimelineRequest and yields periods of ids.
     */
    @POST("/sapi/media/timeline?action=get")
    fun getTimeline(@Body json: BaseApiWrapper<TimelineRequest>): Single<BaseApiWrapper<TimelineResponse>>
}
