/*
 * Gson parses one page of links plus an optional cursor, and createCursorList wraps the page so
 * the cursor stays with it.
 */
package com.gallavio.dorlevan.sapi

import com.google.gson.annotations.SerializedName

import app.network.CursorList
import com.gallavio.dorlevan.model.MediaSharedLink

import java.io.Serializable

data class MediaGetLinksResponse(
    @field:SerializedName("links") val links: List<MediaSharedLink>,
    @field:SerializedName("cursor") val cursor: String? = null
): Serializable {
    /**
     * With no cursor, the one-argument constructor is used; callers see the result only as a List.
     */
    fun createCursorList(): List<MediaSharedLink> {
        return cursor?.let { CursorList(links, it) } ?: CursorList(links)
    }
}
