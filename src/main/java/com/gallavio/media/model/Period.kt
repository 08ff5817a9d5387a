package com.gallavio.media.model

import ag.c_2
import java.io.Serializable

/**
 * A timeline bucket: its period label and the ids listed under that label.
 */
data class Period(
        @c_2("period")
        val period: String,
        @c_2("ids")
        val ids: List<Long>)
    : Serializable
