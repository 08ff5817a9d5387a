package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * An empty folder id list asks for the links of every folder.
 */
data class FolderGetLinksRequest(
    @field:SerializedName("folderids") val folderIds: List<Long>,
    @field:SerializedName("limit") val limit: Int,
    @field:SerializedName("cursor") val cursor: String? = null
) : Serializable
