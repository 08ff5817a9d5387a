package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Data-class equality compares only name, so same-named roles are equal.
 */
data class UserRole(

    @c_2("name")
    val name: String

): Serializable
