package com.gallavio.dorlevan.model

import ag.c_2

import com.gallavio.media.model.Item

import java.io.Serializable

/**
 * itemName may be null, so callers need a fallback label.
 */
data class MediaSharedLinkCover(
    @field:c_2("id") val itemId: Long,
    @field:c_2("name") val itemName: String?,
    @field:c_2("type") val itemMediaType: Item.MediaType
): Serializable
