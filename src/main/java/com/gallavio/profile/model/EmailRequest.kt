package com.gallavio.profile.model

import java.io.Serializable

/**
 * The address to save.
 */
data class EmailRequest(
    val address: String
) : Serializable
