package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Wraps exactly one non-null UserProfile; it cannot be built without a user.
 */
data class UserProfileWrapper
(
 @c_2("user")
 val user: UserProfile

): Serializable
