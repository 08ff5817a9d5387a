/*
 * Holds one private Int setting, radius, for the crop mask and makes the class Parcelable; a
 * single constructor serves fresh creation with null and restoring from a Parcel.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class CropMaskSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Int::class.javaObjectType gives the boxed Integer class; only one name string is passed
     * here.
     */
    private var radius: Int by SettingDelegate(
            0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            "CropMaskSettings.RADIUS"
    )


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CropMaskSettings> = object : Parcelable.Creator<CropMaskSettings> {
            override fun createFromParcel(source: Parcel): CropMaskSettings = CropMaskSettings(source)

            override fun newArray(size: Int): Array<CropMaskSettings?> = arrayOfNulls(size)
        }
    }
}
