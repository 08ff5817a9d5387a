/*
 * Spacer option with a fixed width in dp, turned into pixels with the app's display density, which
 * each instance reads once when it is created. The dp size is the only field it adds to the
 * Parcel; it is written after OptionItem's fields and read back in the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import itemresources.OptionViewTypes

import sizeutils.BitmapSizeUtils
import ly.img.android.BitmapUtils
import ly.img.android.pesdk.ui.adapter.AdapterBase
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder

/**
 * Option item that is used to make space between other, regular option items. A `SpaceItem`
 * has a fixed size that is set by its constructor.
 */
open class SpaceItem : OptionItem {
    private var sizeDp = 1
    /**
     * Not parceled; a restored item reads the density again from the app resources.
     */
    private val density: Float = BitmapUtils.getAppResource().displayMetrics.density

    constructor(sizeInDp: Int) : super(-1) {
        this.sizeDp = sizeInDp
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        sizeDp = parcel.readInt()
    }

    override fun getViewHolderClass(): Class<out AdapterBase.ViewHolder<*, *>>? {
        return SpaceFillViewHolder::class.java
    }

    override fun getOptionType(): Int {
        return OptionViewTypes.SPACE_FILL_ITEM
    }

    /**
     * Uses identity equality, so two spacers of the same size are still distinct items.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        var result = sizeDp
        result = 31 * result + density.hashCode()
        return result
    }

    override fun isToggleable(): Boolean {
        return false
    }


    /**
     * Rounds dp times density; for example, 8 dp at density 2.75 gives 22 px. SpaceFillItem
     * overrides this with a weight-based size.
     */
    open fun getSizePx(): Int {
        return BitmapSizeUtils.roundToInt(sizeDp * density)
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(sizeDp)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpaceItem> = object : Parcelable.Creator<SpaceItem> {
            override fun createFromParcel(source: Parcel): SpaceItem? {
                return SpaceItem(source)
            }

            override fun newArray(size: Int): Array<SpaceItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
