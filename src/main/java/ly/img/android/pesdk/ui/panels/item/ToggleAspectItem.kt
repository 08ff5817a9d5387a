/*
 * Crop aspect entry that bundles several CropAspectItems and shows one at a time. currentIndex
 * picks the active item, and id2, title, asset and currentItem all delegate to it. cycle steps to
 * the next item, and selectById jumps to a given id through a lazily built id-to-index map. The
 * list is parceled after the superclass fields, but currentIndex is not, so a restored item starts
 * at the first entry.
 */
package ly.img.android.pesdk.ui.panels.item

import cropresources.CropTypes

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.AdapterBase
import ly.img.android.pesdk.ui.viewholder.CropViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList

class ToggleAspectItem : CropAspectItem, AspectOption<CropAspectItem> {

    private var currentIndex: Int = 0
    override val ids: Set<String>
        get() = idIndexMap.keys

    private val items: List<CropAspectItem>

    /**
     * Built on first use from the item list; if two items share an id2, the later index wins.
     */
    private val idIndexMap: HashMap<String, Int> by lazy {
        HashMap<String, Int>(items.size).apply {
            items.forEachIndexed { index, item ->
                this[item.id2] = index
            }
        }
    }

    /**
     * The list must hold at least one item, because items[0] is read here and cycle takes the size
     * as a modulus.
     */
    protected constructor(items: List<CropAspectItem>) : super(items[0].id2) {
        this.items = items
    }
    constructor(vararg items: CropAspectItem) :  this(items.toList())


    override fun getViewHolderClass(): Class<out AdapterBase.ViewHolder<*, *>> {
        return CropViewHolder::class.java
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        items = DataSourceArrayList.createTypedDataSourceArrayList(parcel, CropAspectItem::class.java.classLoader)
    }

    override fun getTitle(): String? {
        return items[currentIndex].title
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (ToggleAspectItem::class.java != other?.javaClass) return false
        if (!super.equals(other)) return false
        other as ToggleAspectItem
        return items == other.items
    }

    override fun hashCode(): Int {
        return 31 * super.hashCode() + items.hashCode()
    }

    override fun <T : AbstractAsset> getAsset(map: ConfigMap<T>): T? {
        return items[currentIndex].getAsset(map)
    }

    override val id2: String
        get() = items[currentIndex].id2

    /**
     * Checks the current item's title. If it has none and the map yields an asset, a 16 by 9 asset
     * stores "16 : 9" on this item. The method then returns super.getTitle(), not the current
     * item's title.
     */
    override fun resolveTitle(cropAspectMap: ConfigMap<CropAspectAsset>): String? {
        if (getTitle() == null) {
            val asset = getAsset(cropAspectMap)
            if (asset != null) {
                setTitle("${asset.width} : ${asset.height}")
            }
        }
        return super.getTitle()
    }

    override fun selectById(id: String) {
        // An unknown id leaves the selection unchanged.
        currentIndex = idIndexMap[id] ?: currentIndex
    }

    val currentItem: CropAspectItem
        get() = items[currentIndex]

    fun cycle() {
        // Wraps around: with three items, index 2 goes back to 0.
        currentIndex = (currentIndex + 1) % items.size
    }

    override fun getOptionType(): Int {
        return CropTypes.TOGGLE_ASPECT_ITEM
    }

    override fun isToggleable(): Boolean {
        return true
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeList(items)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object CREATOR : Parcelable.Creator<ToggleAspectItem> {
        override fun createFromParcel(parcel: Parcel): ToggleAspectItem {
            return ToggleAspectItem(parcel)
        }

        override fun newArray(size: Int): Array<ToggleAspectItem?> {
            return arrayOfNulls(size)
        }
    }

}
