/*
 * Option item with an id, a name resource and an icon that reports the quick-option view type. All
 * of its state and parceling come from OptionItem.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

import itemresources.OptionViewTypes

import ly.img.android.pesdk.backend.decoder.ImageSource

class QuickOptionItem : OptionItem {

    constructor(id: Int, name: Int, icon: ImageSource) : super(id, name, icon)

    /**
     * Protected; CREATOR calls it to rebuild an item from the fields OptionItem wrote.
     */
    protected constructor(`in`: Parcel) : super(`in`)

    override fun getOptionType(): Int {
        return OptionViewTypes.QUICK_OPTION_ITEM
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<QuickOptionItem> = object : Parcelable.Creator<QuickOptionItem> {
            override fun createFromParcel(source: Parcel): QuickOptionItem {
                return QuickOptionItem(source)
            }

            override fun newArray(size: Int): Array<QuickOptionItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
