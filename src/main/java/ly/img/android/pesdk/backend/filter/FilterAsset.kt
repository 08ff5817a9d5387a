/*
 * Base filter asset with default strengths (max 1, current 0), parcel support and a Colorizable
 * marker for telling filter kinds apart. Subclasses override the strengths and append their own
 * parcel fields after this class's data.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * An image filter.
 */
open class FilterAsset : AbstractAsset {
    protected constructor(id: String) : super(id)
    protected constructor(parcel: Parcel) : super(parcel)

    open val maxStrength = 1f
    open val strength = 0f

    override fun getAssetClass(): Class<out AbstractAsset> =
        FilterAsset::class.java

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0

    /**
     * True only for subclasses that implement the Colorizable marker, such as the duotone and LUT
     * assets.
     */
    val isColorizable: Boolean
        get() = this is Colorizable

    interface Colorizable

    companion object {
        @JvmField
        val NONE = FilterAsset("imgly_filter_none")

        @JvmField
        val CREATOR: Parcelable.Creator<FilterAsset> = object : Parcelable.Creator<FilterAsset> {
            override fun createFromParcel(source: Parcel): FilterAsset = FilterAsset(source)
            override fun newArray(size: Int): Array<FilterAsset?> = arrayOfNulls(size)
        }
    }

}
