package com.gallavio.profile.model

/**
 * The data of a profile/email save request.
 */
data class EmailRequestWrapper(
    val email: EmailRequest
)
