/*
 * Describes a duotone filter as a pair of int colors layered on the base filter asset data, and
 * carries both through Parcel round trips and value equality. The parcel constructor reads the two
 * colors in the same order writeToParcel writes them, right after the superclass data.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * A duotone filter, defined by a light and a dark color.
 */
open class DuotoneFilterAsset : FilterAsset, FilterAsset.Colorizable {
    var lightColor: Int = 0
        private set
    var darkColor: Int = 0
        private set

    /**
     * Colors are only assigned here or when reading a parcel; the private setters keep them fixed
     * after construction.
     */
    constructor(id: String, lightColor: Int, darkColor: Int) : super(id) {
        this.lightColor = lightColor
        this.darkColor = darkColor
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        lightColor = parcel.readInt()
        darkColor = parcel.readInt()
    }

    override fun getAssetClass(): Class<out AbstractAsset> =
        FilterAsset::class.java

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        // Superclass equality is checked first, so two assets with the same colors but different
        // base data are not equal.
        if (!super.equals(other)) return false
        other as DuotoneFilterAsset
        // equal when super is equal and both colors match
        return lightColor == other.lightColor && darkColor == other.darkColor
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + lightColor
        result = 31 * result + darkColor
        return result
    }

    /**
     * Both strength values come from companion defaults, so every duotone asset reports 0.5 for
     * maxStrength and 0.5 for strength.
     */
    override val maxStrength: Float
        get() = defaultLightOpacity

    override val strength: Float
        get() = defaultDarkOpacity

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // Order matters: the parcel constructor reads lightColor, then darkColor, directly after
        // the superclass data.
        parcel.writeInt(lightColor)
        parcel.writeInt(darkColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        // unit opacity
        private var defaultLightOpacity = 0.5f
        private var defaultDarkOpacity = 0.5f

        @JvmField
        val CREATOR: Parcelable.Creator<DuotoneFilterAsset?> =
            object : Parcelable.Creator<DuotoneFilterAsset?> {
                override fun createFromParcel(source: Parcel): DuotoneFilterAsset? {
                    return DuotoneFilterAsset(source)
                }

                override fun newArray(size: Int): Array<DuotoneFilterAsset?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
