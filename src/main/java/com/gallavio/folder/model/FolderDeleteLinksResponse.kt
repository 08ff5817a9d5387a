/*
 * Gson response whose "success" string is null when the response lacks it.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FolderDeleteLinksResponse(
    @field:SerializedName("success") val success: String? = null
) : Serializable
