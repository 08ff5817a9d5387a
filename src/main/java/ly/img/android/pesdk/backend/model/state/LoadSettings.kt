/*
 * Holds where the editor loads its input from: a nullable source Uri and a delete-protection flag.
 * The byte-array setter turns encoded data into a file-backed Uri, so readers of the setting only
 * ever see a Uri. The setting never reports pending changes.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import ly.img.android.BitmapUtils
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class LoadSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel) : super(parcel)

    var source: Uri? by SettingDelegate(null, Uri::class.java, RevertStrategy.PRIMITIVE, false, *arrayOf("LoadSettings.SOURCE"))

    /**
     * Sets the source to the given encoded image data, kept in a file of the cache folder.
     */
    fun setSource(data: ByteArray) {
        // With a null suffix, createTempFile names the file "imgly_source…" with a ".tmp" ending,
        // in the app cache folder.
        val file = File.createTempFile("imgly_source", null, BitmapUtils.getAppContext().cacheDir)
        file.writeBytes(data)
        // Assigning the setting here fires the "LoadSettings.SOURCE" event, just as setting the
        // Uri directly would.
        source = Uri.fromFile(file)
    }

    val isDeleteProtectedSource: Boolean by SettingDelegate(true, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, false, *arrayOf())

    /**
     * Always false, whatever the source or flag holds.
     */
    override fun hasPendingChanges(): Boolean = false

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoadSettings> =
            object : Parcelable.Creator<LoadSettings> {
                override fun createFromParcel(source: Parcel): LoadSettings {
                    return LoadSettings(source)
                }

                override fun newArray(size: Int): Array<LoadSettings?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
