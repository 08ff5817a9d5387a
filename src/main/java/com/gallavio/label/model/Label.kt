package com.gallavio.label.model

import ag.c_2
import java.io.Serializable

/**
 * Serializable for JsonParser; origin is the only nullable property.
 */
data class Label (
    @c_2("labelid") val labelid: Long,
    @c_2("name") val name: String,
    @c_2("date") val date: Long,
    @c_2("status") val status: String,
    @c_2("items") val items: List<Long>,
    @c_2("cover") val cover: Cover,
    @c_2("origin") val origin: String?
) : Serializable
