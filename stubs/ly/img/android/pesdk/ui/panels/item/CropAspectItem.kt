// Stand-in for the IMG.LY SDK's CropAspectItem (outside code): the list entry of a crop aspect
// asset; its title is the asset's "width : height" unless one is set.
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import itemresources.OptionViewTypes
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.linker.ConfigMap

open class CropAspectItem : AbstractIdItem {

    constructor(id: String) : super(id)

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * The id of the aspect asset this entry stands for.
     */
    open val id2: String
        get() = id

    override fun <T : AbstractAsset> getAsset(map: ConfigMap<T>): T? = map.findById(id2)

    /**
     * Sets the title from the asset when none is set, and returns it.
     */
    open fun resolveTitle(cropAspectMap: ConfigMap<CropAspectAsset>): String? {
        if (title == null) {
            val asset = getAsset(cropAspectMap)
            if (asset != null) {
                setTitle("${asset.width} : ${asset.height}")
            }
        }
        return title
    }

    open fun getOptionType(): Int = OptionViewTypes.QUICK_OPTION_ITEM

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CropAspectItem> = object : Parcelable.Creator<CropAspectItem> {
            override fun createFromParcel(source: Parcel): CropAspectItem = CropAspectItem(source)
            override fun newArray(size: Int): Array<CropAspectItem?> = arrayOfNulls(size)
        }
    }
}
