package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The "generic" part of the user's profile as the profile service sends it. emails, useremail and
 * acceptedtermsandconditions may be absent.
 */
data class GenericProfileInfo(

    @SerializedName("userid")
    val userid: String,

    @SerializedName("firstname")
    val firstname: String,

    @SerializedName("lastname")
    val lastname: String,

    @SerializedName("useremail")
    val useremail: String?,

    @SerializedName("emails")
    val emails: List<Email>?,

    @SerializedName("creationdate")
    val creationdate: String?,

    @SerializedName("acceptedtermsandconditions")
    val acceptedtermsandconditions: Boolean

) : Serializable
