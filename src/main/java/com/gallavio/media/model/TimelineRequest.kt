/*
 * Gson request body for the timeline call; its fields are var, so a built request can be changed
 * before it is sent.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TimelineRequest(
    @SerializedName("granularity")
    var granularity: String,
    @SerializedName("source")
    var source: String,
    @SerializedName("types")
    var types: List<String>
) : Serializable
