/*
 * Extension properties read selected EXIF tags. The original capture date is parsed into epoch
 * milliseconds. Width and height come back as ints, with -1 when the tag is missing. Maker, model
 * and orientation are returned as raw strings or null.
 */
package com.gallavio.storage.picture

import androidx.exifinterface.media.ExifInterface
import com.gallavio.util.DateUtils
import com.gallavio.util.LogUtils
import java.util.Calendar

val ExifInterface.creationDate: Long?
    get() {
        var dateTime = getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
        if (dateTime != null) {
            try {
                // Removing the colons and turning the space into T gives the compact date-T-time
                // form that DateUtils.parseCalendar is handed.
                dateTime = dateTime.replace(":", "").replace("':'", "").replace(" ", "T")
                val cal = DateUtils.parseCalendar(dateTime)
                // Milliseconds are cleared, so the same EXIF string always gives the same
                // timestamp.
                cal[Calendar.MILLISECOND] = 0
                val timestamp = cal.time.time

                // Do not accept timestamps that are too small
                if (timestamp > 5000) {
                    return timestamp
                }
            } catch (e: Exception) {
                LogUtils.error("LocalPicture") { "Cannot parse EXIF creation date $dateTime" }
            }
        }

        // Reached when the tag is missing, when parsing throws (this is logged), or when the
        // timestamp is 5000 or less.
        return null
    }

val ExifInterface.height: Int
    get() {
        // Returns -1 when the tag is absent or cannot be read as an int. Callers keep only
        // positive values.
        return getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1)
    }

val ExifInterface.maker: String?
    get() = getAttribute(ExifInterface.TAG_MAKE)

val ExifInterface.model: String?
    get() = getAttribute(ExifInterface.TAG_MODEL)

val ExifInterface.orientation: String?
    get() = getAttribute(ExifInterface.TAG_ORIENTATION)

val ExifInterface.width: Int
    get() {
        return getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1)
    }
