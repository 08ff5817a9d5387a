/*
 * Declares a Retrofit service interface for the folder and link endpoints under /sapi. Each method
 * returns an RxJava Single that emits the parsed response or an error. Each path carries an action
 * query parameter that selects the server operation. Most request bodies, and the results of the
 * get, list and link calls, are wrapped in BaseApiWrapper. Two server actions each serve two
 * methods: softdelete takes either a wrapped body or a bare id, and folder save serves both rename
 * and create.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.AddToFolderRequest
import com.gallavio.folder.model.CreateFolderRequest
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.CreateLinkToFolderRequest
import com.gallavio.folder.model.CreateLinkToFolderRequestBackCompat
import com.gallavio.folder.model.CreateLinkToFolderResponse
import com.gallavio.folder.model.DeleteFolderRequest
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.FolderDeleteLinksRequest
import com.gallavio.folder.model.FolderDeleteLinksResponse
import com.gallavio.folder.model.FolderGetLinksRequest
import com.gallavio.folder.model.FolderGetLinksResponse
import com.gallavio.folder.model.FolderWrapper
import com.gallavio.folder.model.GetFoldersRequest
import com.gallavio.folder.model.RemoveFromFolderRequest
import com.gallavio.folder.model.RenameFolderRequest
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FolderSapi {

    /**
     * Takes no arguments; only the fixed root path and action=get select the result.
     */
    @GET("/sapi/media/folder/root?action=get")
    fun getRootFolder(): Single<BaseApiWrapper<FolderWrapper>>

    /**
     * Retrofit appends parentid to the existing query, so parentId 42 requests
     * /sapi/media/folder?action=list&parentid=42.
     */
    @GET("/sapi/media/folder?action=list")
    fun listFolder(@Query(value = "parentid") parentId: Long): Single<BaseApiWrapper<FolderWrapper>>

    /**
     * Uses the same action=get as the root call, but the path has no root segment, and the
     * selection is sent in the POST body.
     */
    @POST("/sapi/media/folder?action=get")
    fun getFolders(@Body request: BaseApiWrapper<GetFoldersRequest>): Single<BaseApiWrapper<FolderWrapper>>

    @POST("/sapi/media/folder?action=softdelete")
    fun deleteFolders(@Body request: BaseApiWrapper<DeleteFolderRequest>): Single<DeleteFolderResponse>

    /**
     * Sends no body; the id travels only as a query parameter next to action=softdelete.
     */
    @POST("/sapi/media/folder?action=softdelete")
    fun deleteFolder(@Query(value = "id") id: Long): Single<DeleteFolderResponse>

    @POST("/sapi/media/folder?action=save")
    fun renameFolder(@Body request: BaseApiWrapper<RenameFolderRequest>): Single<RenameFolderResponse>

    @POST("/sapi/media/folder?action=save")
    fun createFolder(@Body request: BaseApiWrapper<CreateFolderRequest>): Single<CreateFolderResponse>

    /**
     * Add-item and remove-item return the raw ResponseBody, so no response model is parsed here.
     */
    @POST("/sapi/media/folder?action=add-item")
    fun addToFolder(@Body request: BaseApiWrapper<AddToFolderRequest>): Single<ResponseBody>

    @POST("/sapi/media/folder?action=remove-item")
    fun removeFromFolder(@Body request: BaseApiWrapper<RemoveFromFolderRequest>): Single<ResponseBody>

    /**
     * Saving and creating a link post to different actions, and creation takes the BackCompat
     * request type, yet both return the same wrapped response.
     */
    @POST("/sapi/link/folder?action=save")
    fun saveLink(@Body request: BaseApiWrapper<CreateLinkToFolderRequest>): Single<BaseApiWrapper<CreateLinkToFolderResponse>>

    @POST("/sapi/link/folder?action=create")
    fun createLink(@Body request: BaseApiWrapper<CreateLinkToFolderRequestBackCompat>): Single<BaseApiWrapper<CreateLinkToFolderResponse>>

    /**
     * Get and delete use the general link path, not the folder-specific one.
     */
    @POST("/sapi/link?action=get")
    fun getLinks(@Body request: BaseApiWrapper<FolderGetLinksRequest>): Single<BaseApiWrapper<FolderGetLinksResponse>>

    @POST("/sapi/link?action=delete")
    fun deleteLinks(@Body request: BaseApiWrapper<FolderDeleteLinksRequest>): Single<BaseApiWrapper<FolderDeleteLinksResponse>>
}
