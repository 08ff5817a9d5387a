/*
 * Gson model of a package of frames and stickers that is valid between two dates. isActive
 * compares the current time against that window.
 */
package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import java.io.Serializable
import java.util.Date

/**
 * Data model class for custom photo editor packages.
 */
class CustomPhotoEditorPackage(
        @SerializedName("startDate") val startDate: Date,
        @SerializedName("endDate") val endDate: Date,
        @SerializedName("frames") val frames: List<CustomFrame>,
        @SerializedName("stickers") val stickers: List<CustomSticker>
): Serializable {

    val isActive: Boolean
        get() {
            val now = DateTime.now().toDate()
            // Both bounds are inclusive, and the value is recomputed on every read, so the same
            // object turns inactive once endDate has passed.
            return now >= startDate && now <= endDate
        }
}
