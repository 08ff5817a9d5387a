package com.gallavio.alvelin

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ThumbnailUrlSource
import com.gallavio.util.BitmapUtils
import java.io.InputStream

/**
 * Generates a [Bitmap] from the [AlveLin] resources.
 * Used accompanied by [AlveLinBitmapCache].
 */
class AlveLinBitmapGenerator(private val imageUrlProvider: ThumbnailUrlSource,
                                 private val imageLoader: ImageLoader,
                                 private val contentResolver: ContentResolver,
                                 private val contentUtilsWrapper: ContentUtilsWrapper
) {


    private fun scaleBitmap(sourceBitmap: Bitmap) : Bitmap {
        return BitmapUtils.scaleBitmap(sourceBitmap, 2048, true)
    }

    private fun generateLocal(alveLin: AlveLin, provider: Provider.Local) : Bitmap {
        val fileUri : Uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                provider.id)
        val options : BitmapFactory.Options = BitmapFactory.Options()
        options.inMutable = true
        // A factory rather than a stream, because decoding consumes the stream and the EXIF read
        // needs a fresh one.
        val inputStream = { contentUtilsWrapper.openInputStream(contentResolver, fileUri) }
        var sourceBitmap =
                // Use kotlin's 'use' so stream gets closed automatically.
                inputStream().use {
                    var decodedBmp =
                        BitmapFactory.decodeStream(it, null, options)

                    // Scaling happens only on the filter path. Unfiltered bitmaps keep their
                    // decoded size.
                    val filter = alveLin.filterName
                    if (decodedBmp != null && filter != null) {
                        decodedBmp =
                            contentUtilsWrapper.applyFilter(filter, scaleBitmap(decodedBmp))
                    }
                    decodedBmp
                }

        // Throws if decoding returned null, for example when the stream could not be opened. EXIF
        // rotation runs after the filter.
        return applyExifOrientation(sourceBitmap!!, inputStream)
    }

    private fun generateRemote(provider: Provider.Remote) : Bitmap {
        // Blocks the calling thread until the image loads. No filter is applied to remote
        // pictures.
        val url = imageUrlProvider.getThumbnailUrl(provider.guid.toString())
        val imgLoadOptions = ImageLoadOptions.create()
        // todo: maybe apply filters for remote ?
        return imageLoader.loadBitmap(url, imgLoadOptions).blockingGet()
    }

    private fun applyExifOrientation(originalBitmap: Bitmap, inputStream: () -> InputStream?): Bitmap {
        val ins = inputStream()
        // If a second stream cannot be opened, the bitmap stays unrotated.
        if(ins == null) return originalBitmap

        return ins.use {
            // Any EXIF or rotation failure falls back to the unrotated bitmap.
            try {
                // here we try to apply any other rotation which might be embedded in exif
                val exifInterface = ExifInterface(ins)
                val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                // Only pure rotations are handled. Flipped or transposed orientations are left as
                // they are.
                val rotationDegrees = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }

                if (rotationDegrees == 0) {
                    originalBitmap
                } else {
                    val matrix = Matrix()
                    matrix.postRotate(rotationDegrees.toFloat())
                    // Creates a new rotated bitmap, so width and height swap for 90 and 270
                    // degrees.
                    Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)
                }
            } catch (t: Throwable) {
                // there was either an issue with the thumbnail or with exif
                // Just give back the original bitmap with possible filters.
                originalBitmap
            }
        }
    }

    /**
     * Generates and returns a [Bitmap] from either a [Provider.Local] or [Provider.Remote] type [Provider]
     *
     * @param alveLin A [AlveLin] instance to be generated from
     *
     * @return A Bitmap corresponding to the [AlveLin].
     *
     * @throws Throwable in case of file or memory io errors.
     */
    fun generate(alveLin : AlveLin) : Bitmap {
        // Throws if the provider has neither id nor guid.
        val provider = alveLin.provider.toProvider()
        return when(provider) {
            is Provider.Local -> generateLocal(alveLin, provider)
            is Provider.Remote -> generateRemote(provider)
        }
    }

    /**
     * Opens content streams and applies named filters to bitmaps.
     */
    class ContentUtilsWrapper {
        fun openInputStream(contentResolver: ContentResolver, uri: Uri) : InputStream? {
            return contentResolver.openInputStream(uri)
        }

        /**
         * Throws IllegalArgumentException when filterName is not a POTDEffect constant.
         */
        fun applyFilter(filterName: String, bitmap: Bitmap): Bitmap
                = POTDEffect.valueOf(filterName).filter.processFilter(bitmap)
    }
}
