package com.gallavio.dorlevan.model

import ag.c_2

import java.io.Serializable

/**
 * Serializable, so cover's class must stay Serializable too, or serializing a link fails at
 * runtime.
 */
data class MediaSharedLink(
    @field:c_2("id") val linkId: Long,
    @field:c_2("creationdate") val creationDate: Long,
    @field:c_2("from") val itemsDateFrom: Long,
    @field:c_2("to") val itemsDateTo: Long,
    @field:c_2("numberofmedia") val itemsCount: Int,
    @field:c_2("cover") val cover: MediaSharedLinkCover,
    @field:c_2("url") val url: String
): Serializable
