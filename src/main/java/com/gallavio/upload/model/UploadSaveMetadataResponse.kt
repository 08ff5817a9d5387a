/*
 * Holds the server's reply to a save-metadata call; error is the only nullable field, and success,
 * id and status arrive as strings.
 */
package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName

import com.gallavio.sapi.ErrorWrapper

import java.io.Serializable

data class UploadSaveMetadataResponse(
    @SerializedName("error")
    val error: ErrorWrapper? = null,
    @SerializedName("success")
    val success: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("status")
    val status: String,
) : Serializable
