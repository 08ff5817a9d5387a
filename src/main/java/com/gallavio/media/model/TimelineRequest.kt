package com.gallavio.media.model

import ag.c_2
import java.io.Serializable

/**
 * Body of MediaSapi.getTimeline; granularity, source and types are sent as given.
 */
data class TimelineRequest(
    @c_2("granularity")
    var granularity: String,
    @c_2("source")
    var source: String,
    @c_2("types")
    var types: List<String>
) : Serializable
