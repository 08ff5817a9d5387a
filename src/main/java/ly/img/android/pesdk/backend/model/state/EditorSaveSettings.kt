/*
 * Specializes SaveSettings for the editor without adding state, forwarding both constructors to
 * the superclass.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

class EditorSaveSettings : SaveSettings {

    constructor() {
    }

    constructor(parcel: Parcel) : super(parcel) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditorSaveSettings> = object : Parcelable.Creator<EditorSaveSettings> {
            // Returns the subclass, so an unparceled object keeps the EditorSaveSettings type.
            override fun createFromParcel(source: Parcel): EditorSaveSettings = EditorSaveSettings(source)

            override fun newArray(size: Int): Array<EditorSaveSettings?> = arrayOfNulls(size)
        }
    }
}
