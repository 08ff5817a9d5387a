/*
 * Gson parses a shared link's nested cover object into this record: the item's id, an optional
 * name, and its Item.MediaType.
 */
package com.gallavio.dorlevan.model

import com.google.gson.annotations.SerializedName

import com.gallavio.media.model.Item

import java.io.Serializable

data class MediaSharedLinkCover(
    @field:SerializedName("id") val itemId: Long,
    @field:SerializedName("name") val itemName: String?,
    @field:SerializedName("type") val itemMediaType: Item.MediaType
): Serializable
