/*
 * The server's reply to an upload, mapped by Gson. Error defaults to null, while status, etag and
 * lastupdate are declared non-null.
 */
package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName
import com.gallavio.sapi.ErrorWrapper
import java.io.Serializable

data class UploadResponse(
        @SerializedName("error") val error: ErrorWrapper? = null,
        @SerializedName("status") val itemStatus: String,
        @SerializedName("etag") val eTag: String,
        @SerializedName("lastupdate") val lastUpdate: Long
) : Serializable
