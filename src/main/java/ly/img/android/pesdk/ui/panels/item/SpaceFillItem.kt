/*
 * Spacer whose pixel width is a weighted share of some room. A caller passes the room to share and
 * the summed weights through setFraction, and getSizePx returns this item's part; reset brings it
 * back to zero. Only SpaceItem's dp size goes through a Parcel, so weight and fraction fall back
 * to their defaults on restore.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import itemresources.OptionViewTypes

import ly.img.android.pesdk.ui.adapter.AdapterBase
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder

class SpaceFillItem : SpaceItem {
    private var weight = 1
    private var totalWeight = 1
    private var usedWeight = 0

    /**
     * Passes -1 as the SpaceItem dp size, because the width comes from the weights instead.
     */
    constructor(weight: Int) : super(-1) {
        this.weight = weight
    }

    protected constructor(parcel: Parcel) : super(parcel)

    override fun getViewHolderClass(): Class<out AdapterBase.ViewHolder<*, *>>? {
        return SpaceFillViewHolder::class.java
    }

    override fun getOptionType(): Int {
        return OptionViewTypes.SPACE_FILL_ITEM
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + weight
        result = 31 * result + totalWeight
        result = 31 * result + usedWeight
        return result
    }

    /**
     * Integer share of usedWeight by weight/totalWeight. For example, 300 px with weight 2 and
     * total 6 gives 100. After reset it is 0, and totalWeight must not be 0 or the division
     * throws.
     */
    override fun getSizePx(): Int {
        return usedWeight * weight / totalWeight
    }

    /**
     * Get the weight of this item
     */
    fun getWeight(): Int {
        return weight
    }

    override fun isToggleable(): Boolean {
        return false
    }

    /**
     * Reset this item to its minimal size state.
     */
    fun reset() {
        totalWeight = weight
        usedWeight = 0
    }

    fun setFraction(usedWeight: Int, totalWeight: Int) {
        this.usedWeight = usedWeight
        this.totalWeight = totalWeight

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpaceFillItem> = object : Parcelable.Creator<SpaceFillItem> {
            override fun createFromParcel(source: Parcel): SpaceFillItem? {
                return SpaceFillItem(source)
            }

            override fun newArray(size: Int): Array<SpaceFillItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
