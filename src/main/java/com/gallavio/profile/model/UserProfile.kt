/*
 * Gson model of a user that combines untyped emails, a GenericProfileInfo block, UserPhone entries
 * and UserRole entries; phones is the only nullable list, so read it with a null check.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserProfile(

    @SerializedName("emails")
    val emails: List<Any>,

    @SerializedName("generic")
    val generic: GenericProfileInfo,

    @SerializedName("phones")
    val phones: List<UserPhone>?,

    @SerializedName("roles")
    val roles: List<UserRole>

) : Serializable
