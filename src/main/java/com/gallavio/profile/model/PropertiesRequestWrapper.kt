/*
 * Carries a list of property names, which Gson writes or reads under the JSON key "properties".
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PropertiesRequestWrapper(
    @SerializedName("properties")
    val properties: List<String>
): Serializable
