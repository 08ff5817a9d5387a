/*
 * Pairs a DrawableState with a Uri and carries the pair through a Parcel. A resource id is turned
 * into a Uri at construction, so only the Uri and the state's ordinal get written. The protected
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.DrawableState

open class StateSource : Parcelable {
    val uri: Uri
    val drawableState: DrawableState

    constructor(drawableState: DrawableState, uri: Uri) {
        this.uri = uri
        this.drawableState = drawableState
    }

    constructor(drawableState: DrawableState, resources: Resources, resourceId: Int) {
        this.uri = Decoder.resourceToUri(resources, resourceId)
        this.drawableState = drawableState
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        // The state is stored by ordinal, so writer and reader must share the same DrawableState
        // enum order.
        dest.writeInt(drawableState.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    protected constructor(parcel: Parcel) {
        val uri = parcel.readParcelable<Uri>(Uri::class.java.classLoader)
        val ordinal = parcel.readInt()
        // An ordinal of -1 maps to null, which the non-null check below rejects with an exception;
        // any other value outside the enum's range throws here.
        val drawableState = if (ordinal == -1) null else DrawableState.values()[ordinal]

        this.uri = uri!!
        this.drawableState = drawableState!!
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StateSource> = object : Parcelable.Creator<StateSource> {
            override fun createFromParcel(source: Parcel): StateSource {
                return StateSource(source)
            }

            override fun newArray(size: Int): Array<StateSource?> {
                return arrayOfNulls<StateSource>(size)
            }
        }
    }
}
