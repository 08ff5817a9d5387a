package com.gallavio.media.model

import ag.c_2
import java.io.Serializable

/**
 * Result of MediaSapi.getItemsSharedViaLink: one entry per set, each holding its items.
 */
data class GetItemsSharedViaLinkSetWrapper(
        @c_2("sets")
        val sets: List<GetItemsSharedViaLinkWrapper>)
    : Serializable
