/*
 * Gson body carrying a list of folder ids under the "ids" key.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DeleteFolderRequest(
    @field:SerializedName("ids") val folderIds: List<Long>
) : Serializable
