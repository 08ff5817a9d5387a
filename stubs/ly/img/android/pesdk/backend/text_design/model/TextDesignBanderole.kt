// Stand-in for the text-design library's TextDesignBanderole (outside code): a band image that
// words are cut out of, its font, and where in the band the words go (insets in parts of the band).
// The bands here are plain placeholders: one solid shape each, in its own colour.
package ly.img.android.pesdk.backend.text_design.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource

class TextDesignBanderole(
    val fontIdentifier: String,
    val imageSource: ImageSource,
    private val insets: FloatArray
) : Parcelable {

    /** Height of the band for its width (its image's aspect). */
    private val heightFactor: Float
        get() = imageSource.bitmap?.let { it.height.toFloat() / it.width } ?: 0.25f

    /** @return where the words go in a band of the given width */
    fun getMaskRect(width: Float): RectF {
        val height = width * heightFactor
        return RectF(insets[0] * width, insets[1] * height, width - insets[2] * width, height - insets[3] * height)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fontIdentifier)
        dest.writeParcelable(imageSource, flags)
        dest.writeFloatArray(insets)
    }

    override fun describeContents() = 0

    companion object {
        private fun band(color: Int): ImageSource {
            val bitmap = Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawRect(0f, 0f, 128f, 32f, Paint().also { it.color = color })
            return ImageSource.create(bitmap)
        }

        private val defaultInsets = floatArrayOf(0.08f, 0.15f, 0.08f, 0.15f)

        @JvmField
        val DEFAULT_PRIMARY = TextDesignBanderole("imgly_font_campton_bold", band(Color.rgb(0x21, 0x21, 0x21)), defaultInsets)

        @JvmField
        val DEFAULT_SECONDARY = TextDesignBanderole("imgly_font_campton_bold", band(Color.rgb(0x75, 0x75, 0x75)), defaultInsets)

        @JvmField
        val firstCelebrateBanderole = TextDesignBanderole("imgly_font_rasa_regular", band(Color.rgb(0xD8, 0x1B, 0x60)), defaultInsets)

        @JvmField
        val secondCelebrateBanderole = TextDesignBanderole("imgly_font_rasa_regular", band(Color.rgb(0x8E, 0x24, 0xAA)), defaultInsets)

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBanderole> = object : Parcelable.Creator<TextDesignBanderole> {
            override fun createFromParcel(source: Parcel): TextDesignBanderole = TextDesignBanderole(
                source.readString()!!,
                source.readParcelable(ImageSource::class.java.classLoader)!!,
                source.createFloatArray()!!
            )

            override fun newArray(size: Int): Array<TextDesignBanderole?> = arrayOfNulls(size)
        }
    }
}
