/*
 * Gson model for one link-shared set, mapping the JSON "id" to linkId alongside its items.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetItemsSharedViaLinkWrapper(
        @SerializedName("id")
        val linkId: Long,
        @SerializedName("items")
        val items: List<Item>)
    : Serializable
