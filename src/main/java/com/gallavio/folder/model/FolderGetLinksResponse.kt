package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import app.network.CursorList

import java.io.Serializable

data class FolderGetLinksResponse(
    @field:SerializedName("links") val links: List<FolderLink> = emptyList(),
    @field:SerializedName("cursor") val cursor: String? = null
) : Serializable {
    /**
     * The links of this page with the cursor of the next one.
     */
    fun createCursorList(): List<FolderLink> = CursorList(links, cursor)
}
