/*
 * Brush option whose thumbnail is a color swatch. The stored color int is passed to a
 * ColorFillSource built from a mask image and an overlay image, and the resulting bitmap becomes
 * the thumbnail. Unlike BrushOption, it is neither selectable nor toggleable. The color is written
 * to a Parcel after the superclass fields and read back in the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import brushresources.DrawableIds
import brushresources.ImageResIds

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.utils.ColorFillSource

class BrushColorOption : BrushOption {
    /**
     * Built by the initializer for every instance, including parcel-restored ones, because it is
     * not part of the parcel.
     */
    private val colorFillSource: ColorFillSource = ColorFillSource(ImageSource.create(ImageResIds.COLOR_FILL_MASK), ImageSource.create(ImageResIds.COLOR_FILL_OVERLAY))
    private var color: Int = 0


    constructor(id: Int, color: Int) : super(id, DrawableIds.BRUSH_COLOR_NAME) {
        this.color = color
    }

    constructor(parcel: Parcel) : super(parcel) {
        color = parcel.readInt()
    }

    fun setColor(color: Int) {
        this.color = color
    }

    /**
     * The requested size is not used; the bitmap comes from colorFillSource for the current color.
     */
    override fun createThumbnail(size: Int): Bitmap? {
        return colorFillSource.getColoredBitmap(color)
    }

    override fun isSelectable(): Boolean {
        return false
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(color)
    }

    override fun isToggleable(): Boolean {
        return false
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BrushColorOption> = object : Parcelable.Creator<BrushColorOption> {
            override fun createFromParcel(source: Parcel): BrushColorOption {
                return BrushColorOption(source)
            }

            override fun newArray(size: Int): Array<BrushColorOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
