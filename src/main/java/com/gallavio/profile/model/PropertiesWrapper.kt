package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

data class PropertiesWrapper (
    @c_2("properties")
    val properties: List<Property>

) : Serializable {
    /**
     * Linear scan; duplicate names return the earliest match, and null when absent.
     */
    fun getProperty(name: String): Property? = properties.firstOrNull { it.name == name }
}
