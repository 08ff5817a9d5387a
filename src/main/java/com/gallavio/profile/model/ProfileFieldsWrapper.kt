/*
 * Wraps a Profile under the JSON key "profile" so Gson can map the enclosing object.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ProfileFieldsWrapper (
    @SerializedName("profile")
    val profile: Profile
): Serializable
