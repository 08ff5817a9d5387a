/*
 * Base option item for the brush panel. It reports the brush option type, is selectable, and is
 * toggleable for every id but one. Parceling is left to OptionItem: writeToParcel only calls
 * super, and the parcel constructor only reads what super wrote.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import brushresources.OptionTypes

import ly.img.android.pesdk.backend.decoder.ImageSource

open class BrushOption : OptionItem {


    /**
     * Has no thumbnail source; subclasses such as BrushColorOption supply a thumbnail by
     * overriding createThumbnail.
     */
    constructor(id: Int, name: Int) : super(id, name)

    constructor(id: Int, name: Int, thumbnailSource: ImageSource) : super(id, name, thumbnailSource)

    constructor(parcel: Parcel) : super(parcel)

    override fun describeContents(): Int {
        return 0
    }

    override fun getOptionType(): Int {
        return OptionTypes.BRUSH_OPTION
    }

    override fun isSelectable(): Boolean {
        return true
    }

    override fun isToggleable(): Boolean {
        // The option with id 6 is never toggleable.
        return id != 6
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BrushOption> = object : Parcelable.Creator<BrushOption> {
            override fun createFromParcel(source: Parcel): BrushOption {
                return BrushOption(source)
            }

            override fun newArray(size: Int): Array<BrushOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
