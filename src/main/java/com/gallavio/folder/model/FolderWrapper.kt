/*
 * Gson holder of the "folders" list, which defaults to empty.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FolderWrapper(
    @field:SerializedName("folders") val folders: List<Folder> = emptyList()
) : Serializable
