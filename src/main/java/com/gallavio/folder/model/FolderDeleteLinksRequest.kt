/*
 * Gson body carrying a list of folder ids under the "folderids" key.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FolderDeleteLinksRequest(
    @field:SerializedName("folderids") val folderIds: List<Long>
) : Serializable
