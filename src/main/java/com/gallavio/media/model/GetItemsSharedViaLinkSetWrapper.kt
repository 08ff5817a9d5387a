/*
 * Gson model for a response holding a list of link-shared item sets.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetItemsSharedViaLinkSetWrapper(
        @SerializedName("sets")
        val sets: List<GetItemsSharedViaLinkWrapper>)
    : Serializable
