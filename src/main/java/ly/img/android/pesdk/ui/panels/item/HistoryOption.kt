/*
 * A ToggleOption built from an id, a drawable and an enabled flag. It adds only its own Parcelable
 * creator on top of ToggleOption.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable

open class HistoryOption : ToggleOption {

    constructor(id: Int, drawable: Int, enabled: Boolean) : super(id, drawable, enabled) {
        setEnabledFlag(enabled)
    }

    /**
     * Protected, so outside code restores instances from a Parcel through CREATOR.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<HistoryOption> = object : Parcelable.Creator<HistoryOption> {
            override fun createFromParcel(source: Parcel): HistoryOption {
                return HistoryOption(source)
            }

            override fun newArray(size: Int): Array<HistoryOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
