/*
 * Holds the video export options (bit rate, output size, MIME format, key-frame interval,
 * fast-trim flag and frame rate) as delegated settings that use RevertStrategy.NONE. Instances can
 * be rebuilt from a Parcel through CREATOR. The general SaveSettings state is looked up lazily, on
 * first access only.
 */
package ly.img.android.pesdk.backend.model.state

import android.media.MediaFormat
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Contains all settings that are needed for the exporter.
 *
 */
class VideoEditorSaveSettings(source: Parcel? = null) : ImglySettings(source) {
    var bitRate by SettingDelegate(-1, Int::class.javaObjectType, RevertStrategy.NONE, true)
    var exportSize by SettingDelegate(defaultExportSize, ImageSize::class.java, RevertStrategy.NONE, true)
    /**
     * The default is MediaFormat.MIMETYPE_VIDEO_AVC, which is the Android media MIME type
     * "video/avc" for H.264 video.
     */
    var exportFormat by SettingDelegate(MediaFormat.MIMETYPE_VIDEO_AVC, String::class.java, RevertStrategy.NONE, true)
    var iFrameIntervalInSeconds by SettingDelegate(2, Int::class.javaObjectType, RevertStrategy.NONE, true)
    var allowFastTrim by SettingDelegate(false, Boolean::class.javaObjectType, RevertStrategy.NONE, true)
    val exportFrameRate by SettingDelegate(-1, Int::class.javaObjectType, RevertStrategy.NONE, true)

    private val saveSettings: SaveSettings by lazy { getState(SaveSettings::class.java) }

    companion object {
        @JvmField
        val defaultExportSize: ImageSize = ImageSize.AUTO

        @JvmField
        val CREATOR: Parcelable.Creator<VideoEditorSaveSettings> = object : Parcelable.Creator<VideoEditorSaveSettings> {
            override fun createFromParcel(source: Parcel) = VideoEditorSaveSettings(source)
            override fun newArray(size: Int): Array<VideoEditorSaveSettings?> = arrayOfNulls(size)
        }
    }
}
