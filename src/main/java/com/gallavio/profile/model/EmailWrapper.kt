package com.gallavio.profile.model

/**
 * The data of the profile/email answers: the saved, confirmed or re-sent address.
 */
data class EmailWrapper(
    val email: Email
)
