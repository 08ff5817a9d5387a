/*
 * One role of a user, holding only the name string from the JSON.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserRole(

    @SerializedName("name")
    val name: String

): Serializable
