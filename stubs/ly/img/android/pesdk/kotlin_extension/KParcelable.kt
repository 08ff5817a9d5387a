// Stand-in for the IMG.LY SDK's Kotlin Parcelable helper (outside code).
package ly.img.android.pesdk.kotlin_extension

import android.os.Parcelable

interface KParcelable : Parcelable {
    override fun describeContents(): Int = 0
}
