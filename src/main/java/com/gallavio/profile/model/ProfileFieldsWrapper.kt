package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * The profile is non-null, so a Profile must always be supplied.
 */
data class ProfileFieldsWrapper (
    @c_2("profile")
    val profile: Profile
): Serializable
