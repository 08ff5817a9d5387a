package com.gallavio.profile.model

import ag.c_2
import java.io.Serializable

/**
 * Each list defaults to null, so absence differs from empty; check both.
 */
data class SourceTypeChanges(
    @c_2("N")
    val new: List<Long>? = null,

    @c_2("U")
    val updated: List<Long>? = null,

    @c_2("D")
    val deleted: List<Long>? = null

): Serializable
