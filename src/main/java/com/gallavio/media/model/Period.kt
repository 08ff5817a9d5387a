/*
 * Gson model pairing a period label with the ids grouped under it.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Period(
        @SerializedName("period")
        val period: String,
        @SerializedName("ids")
        val ids: List<Long>)
    : Serializable
