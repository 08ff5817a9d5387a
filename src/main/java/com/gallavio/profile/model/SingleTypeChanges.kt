/*
 * Carries a single type string, read from or written to the JSON key "type".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SingleTypeChanges(
    @SerializedName("type")
    val type: String
): Serializable
