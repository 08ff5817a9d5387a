/*
 * Retrofit endpoints for the upload service, all POSTs to /sapi/upload/{mediaType} told apart by
 * the action query: a binary save, a metadata save and a body-less save used to obtain the remote
 * binary length.
 */
package com.gallavio.upload.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.upload.model.RemoteBinaryLengthError
import com.gallavio.upload.model.UploadResponse
import com.gallavio.upload.model.UploadSaveMetadataRequest
import com.gallavio.upload.model.UploadSaveMetadataResponse

import io.reactivex.Single

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UploadSapi {
    /**
     * Returns a plain Call, so the caller chooses synchronous or asynchronous execution; the
     * headers are supplied for each call.
     */
    @POST("/sapi/upload/{mediaType}?action=save&lastupdate=true")
    fun upload(
        @Path("mediaType") mediaType: String,
        @Body binary: RequestBody,
        @Query("acceptasynchronous") acceptAsyncUpload: Boolean,
        @HeaderMap headers: Map<String, String>,
    ): Call<UploadResponse>

    /**
     * The request is wrapped in BaseApiWrapper before it is serialized as the body.
     */
    @POST("/sapi/upload/{mediaType}?action=save-metadata")
    fun saveMetadata(
        @Path("mediaType") mediaType: String,
        @Body saveMetadataRequest: BaseApiWrapper<UploadSaveMetadataRequest>,
    ): Single<UploadSaveMetadataResponse>

    /**
     * Wrapping the result in Response keeps the HTTP status and headers available next to the
     * parsed RemoteBinaryLengthError.
     */
    @POST("/sapi/upload/{mediaType}?action=save")
    fun getRemoteBinaryLength(
        @Path("mediaType") mediaType: String,
        @HeaderMap headers: Map<String, String>,
    ): Single<Response<RemoteBinaryLengthError>>
}
