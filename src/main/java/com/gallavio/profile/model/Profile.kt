package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Java serialization fails at runtime unless each Field is itself Serializable.
 */
data class Profile (
    @c_2("fields")
    val fields: List<Field>
): Serializable
