package com.gallavio.profile.model

/**
 * The address to save.
 */
data class EmailRequest(
    val address: String
)
