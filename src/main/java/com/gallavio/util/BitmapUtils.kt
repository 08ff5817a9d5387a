package com.gallavio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.gallavio.client.source.PlaybackSpeed
import com.gallavio.sapisync.source.util.ImageDownloader
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Utility class that abstracts all tasks around bitmap handling
 *
 */

object BitmapUtils {

    /**
     * Download a new bitmap
     *
     * @param url the url to download
     * @return the downloaded bitmap
     */
    fun downloadBitmap(url: String): Bitmap? {
        val imgDownloader = ImageDownloader()
        val outputStream = ByteArrayOutputStream()
        try {
            imgDownloader.download(url, outputStream)
            val byteArray = outputStream.toByteArray()
            // decodeByteArray returns null when the bytes do not form a decodable image, so null
            // covers bad data as well as download errors.
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } catch (ex: Exception) {
            Logger.errorWithCause("BitmapUtils", { "Error downloading the image" }, ex)
            return null
        } finally {
            try {
                outputStream.close()
            } catch (ex: IOException) {
                // There's nothing we can do
            }
        }
    }

    /**
     * Scales a bitmap
     *
     * @param source the original bitmap
     * @param width the final width
     * @param recycleOriginal specify if the original bitmap has to be recycle. This value should
     * be always set to true unless the original bitmap is retained
     * @return the scaled bitmap or the original if an error occurred
     */
    fun scaleBitmap(source: Bitmap, width: Int, recycleOriginal: Boolean): Bitmap {
        try {
            // A zero width or height would break the ratio, so PlaybackSpeed.getUnitSpeed()
            // supplies the ratio instead.
            val originalAspectRatio = if (source.width == 0 || source.height == 0) {
                PlaybackSpeed.getUnitSpeed()
            } else {
                PlaybackSpeed.ratioOf(source.width, source.height)
            }
            // Height follows the ratio, so width 100 with ratio 2 gives height 50; a non-positive
            // ratio gives a square result.
            val height = if (originalAspectRatio > 0) (width / originalAspectRatio).toFloat() else width.toFloat()
            val scaledBitmap = Bitmap.createScaledBitmap(source, width, height.toInt(), false)
            // createScaledBitmap can return the source itself when the size is unchanged, and
            // recycling it then would invalidate the returned bitmap.
            if ((scaledBitmap != source) && recycleOriginal) {
                source.recycle()
            }
            return scaledBitmap
        } catch (ex: Exception) {
            Logger.errorWithCause("BitmapUtils", { "Error in bitmap scaling" }, ex)
            // The source is returned without being recycled, so the caller still holds a usable
            // bitmap.
            return source
        }
    }

    /**
     * Builds bitmaps from local files; null when the file does not decode.
     */
    object Factory {
        @JvmStatic
        fun fromPath(path: String): Bitmap? = BitmapFactory.decodeFile(path)
    }

    /**
     * Decodes the picture a collection gives by path, its thumbnail url: downloaded; null when it
     * does not download or decode.
     */
    object FileDecoder {
        @JvmStatic
        fun decode(path: String): Bitmap? = downloadBitmap(path)
    }
}
