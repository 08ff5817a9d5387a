package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Every field is non-null; ids are Int, so values beyond Int range cannot be held.
 */
data class UserPhone (

    @c_2("active")
    val active: Boolean,

    @c_2("carrierid")
    val carrierid: Int,

    @c_2("converttmz")
    val converttmz: Int,

    @c_2("countrya2")
    val countrya2: String,

    @c_2("deviceid")
    val deviceid: Int,

    @c_2("modelid")
    val modelid: Int,

    @c_2("phonenumber")
    val phonenumber: String

): Serializable
