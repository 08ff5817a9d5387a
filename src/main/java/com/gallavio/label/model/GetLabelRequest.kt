package com.gallavio.label.model

import ag.c_2
import java.io.Serializable

/**
 * Serializable satisfies the type bound of JsonParser.fromJson and toJson.
 */
data class GetLabelRequest(
    @c_2("labelids") var labelids: List<Long> ,
    @c_2("origin") val origins: List<String>
) : Serializable
