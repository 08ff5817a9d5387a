/*
 * Maps lists of Long ids from the short JSON keys N, U and D into new, updated and deleted; a list
 * is null when its key is absent.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SourceTypeChanges(
    @SerializedName("N")
    val new: List<Long>? = null,

    @SerializedName("U")
    val updated: List<Long>? = null,

    @SerializedName("D")
    val deleted: List<Long>? = null

): Serializable
