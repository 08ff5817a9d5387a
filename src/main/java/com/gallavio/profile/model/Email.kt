package com.gallavio.profile.model

import java.io.Serializable

/**
 * One of the user's e-mail addresses, how far its validation has come, and whether it is the
 * principal one.
 */
data class Email(
    val address: String,
    val status: Status,
    val principal: Boolean = false
) : Serializable {

    enum class Status {
        VALID,
        INVALID,
        VALIDATING,
        NOT_YET_VALIDATED
    }
}
