package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One profile field as the profile fields service lists it: its name and whether the user may
 * edit it.
 */
data class Field(

    @SerializedName("name")
    val name: String,

    @SerializedName("editable")
    val editable: Boolean

) : Serializable
