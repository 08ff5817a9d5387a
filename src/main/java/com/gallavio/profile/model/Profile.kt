/*
 * Gson maps a profile's list of Field entries from the JSON key "fields".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Profile (
    @SerializedName("fields")
    val fields: List<Field>
): Serializable
