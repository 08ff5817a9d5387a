package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Holds names only; duplicates and an empty list are not rejected.
 */
data class PropertiesRequestWrapper(
    @c_2("properties")
    val properties: List<String>
): Serializable
