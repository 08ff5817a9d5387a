/*
 * Wraps a UserProfile under the JSON key "user" for Gson mapping.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserProfileWrapper
(
 @SerializedName("user")
 val user: UserProfile

): Serializable
