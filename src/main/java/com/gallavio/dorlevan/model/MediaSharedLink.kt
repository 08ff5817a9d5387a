/*
 * Gson fills this record from one shared-link JSON object, mapping keys such as numberofmedia and
 * from onto clearer property names.
 */
package com.gallavio.dorlevan.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable lets a link be passed whole between components, so the nested cover must stay
 * Serializable as well.
 */
data class MediaSharedLink(
    @field:SerializedName("id") val linkId: Long,
    @field:SerializedName("creationdate") val creationDate: Long,
    @field:SerializedName("from") val itemsDateFrom: Long,
    @field:SerializedName("to") val itemsDateTo: Long,
    @field:SerializedName("numberofmedia") val itemsCount: Int,
    @field:SerializedName("cover") val cover: MediaSharedLinkCover,
    @field:SerializedName("url") val url: String
): Serializable
