package com.gallavio.profile.model

import java.io.Serializable

/**
 * The data of the profile/email answers: the saved, confirmed or re-sent address.
 */
data class EmailWrapper(
    val email: Email
) : Serializable
