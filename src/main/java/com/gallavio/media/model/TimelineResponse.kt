package com.gallavio.media.model

import ag.c_2
import java.io.Serializable

/**
 * periods defaults to null, so callers must handle null as well as an empty list.
 */
data class TimelineResponse(
    @c_2("periods")
    val periods: List<Period>? = null
) : Serializable
