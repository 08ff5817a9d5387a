package com.gallavio.label.model

import ag.c_2
import java.io.Serializable

/**
 * Serializable satisfies the type bound of JsonParser.fromJson and toJson.
 */
data class GetLabelWrapper (
    @c_2("labels") var labels: List<Label>,
    @c_2("more") val more: Boolean
) : Serializable
