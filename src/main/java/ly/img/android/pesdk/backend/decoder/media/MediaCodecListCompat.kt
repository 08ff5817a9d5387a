/*
 * Gives indexed access to the device's codec infos. On API 21 and up it reads a lazily built,
 * cached array of regular codecs, while older versions query the static MediaCodecList methods on
 * each call.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object MediaCodecListCompat {
    /**
     * Both of these lazies throw below API 21, but they are read only from the API 21 branches of
     * codecCount and get.
     */
    private val mediaCodecList by lazy {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
        } else {
            throw RuntimeException("Use MediaCodecList.getCodecInfos() is not supported prior API 21")
        }
    }
    private val mediaCodecCache by lazy {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mediaCodecList.codecInfos
        } else {
            throw RuntimeException("Use MediaCodecList.getCodecInfos() is not supported prior API 21")
        }
    }

    val codecCount: Int by lazy {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mediaCodecCache.size
        } else {
            MediaCodecList.getCodecCount()
        }
    }

    operator fun get(index: Int): MediaCodecInfo {
        return if (android.os.Build.VERSION.SDK_INT >= 21) {
            mediaCodecCache[index]
        } else {
            MediaCodecList.getCodecInfoAt(index)
        }
    }
}
