package com.gallavio.upload.model

import ag.c_2
import java.io.Serializable

/**
 * Both fields are non-null. Equality and hashing use name and value.
 */
data class ClientProperty(@c_2("name") val name: String,
                          @c_2("value")val value: String): Serializable
