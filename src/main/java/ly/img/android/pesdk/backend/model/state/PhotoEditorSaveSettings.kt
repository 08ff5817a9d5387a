package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

/**
 * Contains the state with the main export Setting [SavePolicy]
 *
 */
class PhotoEditorSaveSettings(source: Parcel? = null) : SaveSettings(source) {

    /**
     * Contains [Defaults] for the [SavePolicy].
     */
    object Defaults {
        /**
         * The default [SavePolicy]
         */
        @JvmField
        val defaultPolicy: SaveSettings.SavePolicy = SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoEditorSaveSettings> = object : Parcelable.Creator<PhotoEditorSaveSettings> {
            // Goes through the primary constructor, so the parcel is read by SaveSettings.
            override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)
            override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> = arrayOfNulls(size)
        }
    }
}
