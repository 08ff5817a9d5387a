/*
 * One label record as read from JSON: id, name, numeric date, status, item ids and cover; origin
 * is the only nullable field.
 */
package com.gallavio.label.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Label (
    @SerializedName("labelid") val labelid: Long,
    @SerializedName("name") val name: String,
    @SerializedName("date") val date: Long,
    @SerializedName("status") val status: String,
    @SerializedName("items") val items: List<Long>,
    @SerializedName("cover") val cover: Cover,
    @SerializedName("origin") val origin: String?
) : Serializable
