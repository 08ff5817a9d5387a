package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Only a type name is kept; an empty string is not rejected.
 */
data class SingleTypeChanges(
    @c_2("type")
    val type: String
): Serializable
