package com.gallavio.profile.model

import java.io.Serializable

/**
 * One of the user's e-mail addresses and how far its validation has come.
 */
data class Email(
    val address: String,
    val status: Status
) : Serializable {

    enum class Status {
        VALID,
        INVALID,
        VALIDATING,
        NOT_YET_VALIDATED
    }
}
