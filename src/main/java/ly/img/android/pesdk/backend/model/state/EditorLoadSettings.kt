/*
 * Answers load questions from two states fetched lazily through getState, LoadSettings and
 * LoadState. It reports no pending changes, and its companion creates an ImageSource from
 * PlaybackListener.defaultImage once at class initialization.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.PlaybackListener
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class EditorLoadSettings : ImglySettings {


    /**
     * lazy defers getState until first access, then caches the result.
     */
    private val loadSettings by lazy {
        getState(LoadSettings::class.java)
    }
    private val loadState by lazy {
        getState(LoadState::class.java)
    }


    constructor() {
    }

    protected constructor(parcel: Parcel) : super(parcel) {
    }

    override fun hasPendingChanges(): Boolean {
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Check if the editor has detected broken source
     */
    fun isSourceBroken(): Boolean {
        // True only when LoadState's source type is BROKEN; the first call triggers the lazy
        // lookup.
        return loadState.getSourceType() == LoadState.SourceType.BROKEN
    }


    companion object {

        /**
         * Runs before CREATOR is first used; the created ImageSource is discarded.
         */
        init {
            ImageSource.create(PlaybackListener.defaultImage)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> = object : Parcelable.Creator<EditorLoadSettings> {
            override fun createFromParcel(source: Parcel): EditorLoadSettings = EditorLoadSettings(source)

            override fun newArray(size: Int): Array<EditorLoadSettings?> = arrayOfNulls(size)
        }
    }
}
