/*
 * Describes a lookup-table filter: an image source holding a grid of color tiles, the tile counts
 * and the texture size, with a fixed strength of 0 and a max strength of 1. The texture size may
 * be unknown (-1). It is then filled in lazily, either from the image size off the main thread or
 * from the decoded bitmap in lutBitmap. Writing to and reading from a parcel share one field
 * order, and equality ignores the texture size.
 */
package ly.img.android.pesdk.backend.filter

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * A filter that maps colors through a lookup table image.
 */
open class LutColorFilterAsset : FilterAsset, FilterAsset.Colorizable {
    final override val strength: Float

    /**
     * Unit opacity of this filter if it's at full strength, 1 means 100%.
     */
    final override val maxStrength: Float

    /**
     * Vertical amount of tiles in each grid.
     */
    val verticalTiles: Int

    /**
     * Horizontal amount of tiles in each grid.
     */
    val horizontalTiles: Int

    /**
     * Size of one texture, a power of two.
     *
     * @return size of one texture
     */
    var textureSize: Int = -1
        get() {
            // -1 marks an unknown size. On the main thread the getter returns -1 instead of
            // reading the image, so callers there must handle that value.
            if (field == -1) {
                // the size is not read from the image source on the main thread
                if (ThreadUtils.isMainThread()) return field
                // Only the width is used. It is stored in the field, so later reads skip the image
                // source.
                field = lutImageSource.getSize().width
            }
            return field
        }
        private set
    private val lutImageSource: ImageSource

    /**
     * Fields are read in the order writeToParcel writes them: vertical tiles, horizontal tiles,
     * textureSize, then the image source. A missing image source throws.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        strength = defaultDarkOpacity
        maxStrength = defaultLightOpacity

        verticalTiles = parcel.readInt()
        horizontalTiles = parcel.readInt()
        textureSize = parcel.readInt()
        lutImageSource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
    }

    override fun getAssetClass(): Class<out AbstractAsset> =
        FilterAsset::class.java

    constructor(
        id: String?,
        lutImageSource: ImageSource,
        verticalTiles: Int,
        horizontalTiles: Int,
        textureSize: Int
    ) : super(id!!) {
        strength = defaultDarkOpacity
        maxStrength = defaultLightOpacity

        this.lutImageSource = lutImageSource
        this.verticalTiles = verticalTiles
        this.horizontalTiles = horizontalTiles
        this.textureSize = textureSize

        // A power of two has a single bit set, so x and (x - 1) is 0. For example, 512 and 511
        // gives 0 and passes, while 500 and 499 gives 496 and throws. A value of -1 also throws,
        // because -1 and -2 is -2.
        if (textureSize and (textureSize - 1) != 0) {
            throw RuntimeException("TextureSize must be pow of 2!: 64, 128, 256, 512, 1024, 2048, 4096")
        } else if (verticalTiles * horizontalTiles > 256 ||
            verticalTiles > textureSize / 4 || horizontalTiles > textureSize / 4
        ) {
            // Only logged, never rejected. With textureSize 512 and 8 by 8 tiles, 64 is at most
            // 256 and 8 is at most 128, so nothing is logged.
            Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as LutColorFilterAsset

        // Only the tile counts and the image source are compared; strength, textureSize and
        // superclass data are left out. hashCode combines the same three fields.
        if (verticalTiles != other.verticalTiles) return false
        if (horizontalTiles != other.horizontalTiles) return false
        return lutImageSource == other.lutImageSource
    }

    override fun hashCode(): Int {
        var result = verticalTiles
        result = 31 * result + horizontalTiles
        result = 31 * result + lutImageSource.hashCode()
        return result
    }

    val lutBitmap: Bitmap
        /**
         * Returns the bitmap of the LUT image.
         *
         * @return A image bitmap
         */
        get() {
            // Calls the image source on every read; a null bitmap throws through the assertion.
            val bitmap = lutImageSource.getBitmap()!!
            // take the texture size from the bitmap if it is still unknown
            if (textureSize == -1) {
                textureSize = bitmap.width
            }
            if (verticalTiles * horizontalTiles > 256 ||
                verticalTiles > textureSize / 4 || horizontalTiles > textureSize / 4
            ) {
                Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
            }
            // A bitmap whose width or height differs from textureSize is logged as an error but
            // still returned.
            if (textureSize != bitmap.width || textureSize != bitmap.height) {
                Log.e(
                    "Lut",
                    "Error: ColorLut bitmap image size do not match \"textureSize\" configuration. The result will be wrong or in bad quality!"
                )
            }
            return bitmap
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(verticalTiles)
        parcel.writeInt(horizontalTiles)
        // Goes through the getter, so an unknown size is first looked up from the image. On the
        // main thread, -1 is written instead.
        parcel.writeInt(textureSize)
        parcel.writeParcelable(lutImageSource, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        // unit opacity
        private var defaultLightOpacity = 1.0f
        private val defaultDarkOpacity = 0.0f

        @JvmField
        val CREATOR: Parcelable.Creator<LutColorFilterAsset?> =
            object : Parcelable.Creator<LutColorFilterAsset?> {
                override fun createFromParcel(source: Parcel): LutColorFilterAsset? {
                    return LutColorFilterAsset(source)
                }

                override fun newArray(size: Int): Array<LutColorFilterAsset?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
