package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Only phones may be null; emails is List<Any>, so entries need casting.
 */
data class UserProfile(

    @c_2("emails")
    val emails: List<Any>,

    @c_2("generic")
    val generic: GenericProfileInfo,

    @c_2("phones")
    val phones: List<UserPhone>?,

    @c_2("roles")
    val roles: List<UserRole>

) : Serializable
