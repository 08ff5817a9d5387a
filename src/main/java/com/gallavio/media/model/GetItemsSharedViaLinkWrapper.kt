package com.gallavio.media.model

import ag.c_2
import java.io.Serializable

/**
 * One shared set. Serializing it also requires every Item in items to be Serializable.
 */
data class GetItemsSharedViaLinkWrapper(
        @c_2("id")
        val linkId: Long,
        @c_2("items")
        val items: List<Item>)
    : Serializable
