/*
 * Stores a video trim range as a start time and an end time in nanoseconds, each kept as a
 * delegated setting, and can be rebuilt from a Parcel through CREATOR. These settings count as
 * enabled only when hasFeature reports Feature.TRIM.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class TrimSettings(source: Parcel? = null) : ImglySettings(source) {
    var startTimeInNanoseconds by SettingDelegate(0L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TrimSettings.START_TIME")
    /**
     * The default of -1 is lower than the start default of 0, so code that reads a fresh range
     * must treat this value apart from a real end time.
     */
    var endTimeInNanoseconds by SettingDelegate(-1L, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, "TrimSettings.END_TIME")

    override fun isFeatureEnabled(): Boolean {
        return hasFeature(Feature.TRIM)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrimSettings> = object : Parcelable.Creator<TrimSettings> {
            override fun createFromParcel(source: Parcel) = TrimSettings(source)
            override fun newArray(size: Int): Array<TrimSettings?> = arrayOfNulls(size)
        }
    }
}
