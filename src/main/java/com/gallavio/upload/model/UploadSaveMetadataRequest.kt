/*
 * Carries the body of a save-metadata call. Gson writes each property under the lowercase JSON key
 * named in its @SerializedName.
 */
package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * guid is the only nullable field, and it is sent under the JSON key id.
 */
data class UploadSaveMetadataRequest(
    @SerializedName("name")
    val name: String,
    @SerializedName("creationdate")
    val creationDate: String,
    @SerializedName("modificationdate")
    val modificationDate: String,
    @SerializedName("contenttype")
    val contentType: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("clientproperties")
    val clientProperties: List<ClientProperty>,
    @SerializedName("folderid")
    val folderId: Long,
    @SerializedName("favorite")
    val favorite: Boolean,
    @SerializedName("id")
    val guid: Long?,
) : Serializable
