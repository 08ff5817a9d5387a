/*
 * Gson model for a photo frame with an id, a cover URL, a relative scale, a layout style and a
 * list of assets. Each asset sits on one edge with a repeat or stretch mode and start, mid and end
 * image URLs. SerializedName maps the JSON keys and lowercase enum strings to these fields.
 */
package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Data model class for custom frames.
 */
class CustomFrame(
    @SerializedName("id") val id: String,
    @SerializedName("coverURL") val cover: String,
    @SerializedName("relativeScale") val relativeScale: Float,
    @SerializedName("style") val style: Style,
    @SerializedName("assets") val assets: List<Asset>
) : Serializable {

    /**
     * Only "vertical" and "horizontal" map to a value; with Gson's enum adapter, any other string
     * becomes null.
     */
    enum class Style {
        @SerializedName("vertical")
        VERTICAL,
        @SerializedName("horizontal")
        HORIZONTAL,
    }

    /**
     * startURL and endURL may be absent in the JSON, while midURL is declared non-null.
     */
    class Asset(
            @SerializedName("position") val position: Position,
            @SerializedName("mode") val mode: Mode,
            @SerializedName("startURL") val startURL: String?,
            @SerializedName("midURL") val midURL: String,
            @SerializedName("endURL") val endURL: String?): Serializable {

        enum class Position {
            @SerializedName("top")
            TOP,
            @SerializedName("bottom")
            BOTTOM,
            @SerializedName("left")
            LEFT,
            @SerializedName("right")
            RIGHT,
        }

        enum class Mode {
            @SerializedName("repeat")
            REPEAT,
            @SerializedName("stretch")
            STRETCH,
        }
    }
}
