// Stand-in for the IMG.LY SDK's Exify EXIF library (outside code): the EXIF tags an export sets,
// by their androidx ExifInterface names.
package ly.img.android.pesdk.backend.exif

import androidx.exifinterface.media.ExifInterface

object Exify {
    enum class TAG(val tagName: String) {
        ORIENTATION(ExifInterface.TAG_ORIENTATION)
    }
}
