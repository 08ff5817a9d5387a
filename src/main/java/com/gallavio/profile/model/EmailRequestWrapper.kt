package com.gallavio.profile.model

import java.io.Serializable

/**
 * The data of a profile/email save request.
 */
data class EmailRequestWrapper(
    val email: EmailRequest
) : Serializable
