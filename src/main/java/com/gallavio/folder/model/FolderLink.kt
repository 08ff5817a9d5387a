package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One shared link of a folder as the link API returns it. expires is in minutes, 0 for none.
 */
data class FolderLink(
    @field:SerializedName("id") val id: Long,
    @field:SerializedName("folderid") val folderid: Long,
    @field:SerializedName("url") val url: String? = null,
    @field:SerializedName("expires") val expires: Long = 0,
    @field:SerializedName("password") val password: Boolean = false,
    @field:SerializedName("allowchanges") val allowchanges: Boolean = false
) : Serializable
