/*
 * Holds Property entries from the JSON "properties" array; getProperty returns the first entry
 * whose name matches exactly and case-sensitively, so a duplicate later in the list is never
 * returned, and a miss gives null.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PropertiesWrapper (
    @SerializedName("properties")
    val properties: List<Property>

) : Serializable {
    fun getProperty(name: String): Property? = properties.firstOrNull { it.name == name }
}
