package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Both parts are non-null; getProperty matches name by exact, case-sensitive equality.
 */
data class Property(
    @c_2("name")
    val name: String,

    @c_2("value")
    val value: String

): Serializable
