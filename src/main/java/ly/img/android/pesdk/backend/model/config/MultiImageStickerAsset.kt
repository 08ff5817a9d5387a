/*
 * Sticker asset that holds a list of ImageStickerAsset variants, exposes them by index through
 * AssetVariants, and carries them through a Parcel with the base asset fields. The parcel
 * constructor reads the base fields via super and then the list, and writeToParcel writes them in
 * that same order, so the two must stay aligned. Equality and hash use only source, so two assets
 * with the same source but different variants compare equal.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

class MultiImageStickerAsset : ImageStickerAsset, AbstractAsset.AssetVariants {
    private val variants: List<ImageStickerAsset>

    protected constructor(parcel: Parcel) : super(parcel) {
        this.variants = parcel.readArrayList(ImageStickerAsset::class.java.classLoader) as ArrayList<out ImageStickerAsset>
    }

    override fun getVariantCount(): Int {
        return variants.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison, so no subclass instance is ever equal to a
        // MultiImageStickerAsset.
        if (other == null || MultiImageStickerAsset::class.java != other::class.java) return false
        val that: ImageStickerAsset = other as MultiImageStickerAsset
        return if (this.source != that.source) {
            false
        } else true
    }

    override fun hashCode(): Int {
        // Built from source only, matching the fields compared in equals.
        var result: Int = source?.hashCode() ?: 0
        return result
    }

    override fun getVariant(index: Int): ImageStickerAsset {
        // Throws IndexOutOfBoundsException for any index outside 0 until getVariantCount().
        return variants.get(index)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeList(variants)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MultiImageStickerAsset> =
            object : Parcelable.Creator<MultiImageStickerAsset> {
                override fun createFromParcel(source: Parcel): MultiImageStickerAsset {
                    return MultiImageStickerAsset(source)
                }

                override fun newArray(size: Int): Array<MultiImageStickerAsset?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
