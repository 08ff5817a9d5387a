/*
 * Wraps a list of labels together with the boolean more flag read from JSON.
 */
package com.gallavio.label.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GetLabelWrapper (
    @SerializedName("labels") var labels: List<Label>,
    @SerializedName("more") val more: Boolean
) : Serializable
