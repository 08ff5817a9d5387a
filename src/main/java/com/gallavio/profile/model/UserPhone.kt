/*
 * One phone entry of a user profile as Gson maps it: an active flag, the integers carrierid,
 * converttmz, deviceid and modelid, and the strings countrya2 and phonenumber.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserPhone (

    @SerializedName("active")
    val active: Boolean,

    @SerializedName("carrierid")
    val carrierid: Int,

    @SerializedName("converttmz")
    val converttmz: Int,

    @SerializedName("countrya2")
    val countrya2: String,

    @SerializedName("deviceid")
    val deviceid: Int,

    @SerializedName("modelid")
    val modelid: Int,

    @SerializedName("phonenumber")
    val phonenumber: String

): Serializable
