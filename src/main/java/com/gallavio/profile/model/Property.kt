/*
 * One pair of name and value strings, which Gson maps from the JSON keys "name" and "value".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Property(
    @SerializedName("name")
    val name: String,

    @SerializedName("value")
    val value: String

): Serializable
