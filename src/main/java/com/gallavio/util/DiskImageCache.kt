package com.gallavio.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.disklrucache.DiskLruCache
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A disk storage implementation to persist bitmaps.
 *
 * This implementation is backed by [DiskLruCache]. Compresses bitmaps JPEG before writing
 * them to disk.
 *
 * This silently handles errors writing to the cache.
 *
 * @param context the context to use in the app.
 */
class DiskImageCache(private val context: Context) : ImageCache {

    companion object {
        private const val APP_VERSION = 1
        /**
         * 100 megabytes, that is 104,857,600 bytes.
         */
        private val MAX_SIZE = 100L.toByteCount()
        private const val CACHE_DIR_NAME = "DiskCache"
        private val COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG
    }

    private var cache: DiskLruCache = openCache()

    private fun compressBitmap(bitmap: Bitmap): ByteArray {
        val byteOutputStream = ByteArrayOutputStream()
        // Quality 95 out of 100; JPEG keeps no alpha channel.
        bitmap.compress(COMPRESS_FORMAT, 95, byteOutputStream)
        return byteOutputStream.toByteArray()
    }

    private fun getDiskCacheDir(context: Context): File {
        return File(context.cacheDir.path + File.separator + CACHE_DIR_NAME)
    }

    private fun openEntryStream(key: String): InputStream? {
        // A missing entry yields null here, which get passes on as a null bitmap.
        return cache.get(key.md5())?.getFile(0)?.inputStream()
    }

    private fun openCache(): DiskLruCache {
        return DiskLruCache.open(getDiskCacheDir(context), APP_VERSION, 1, MAX_SIZE)
    }

    @Throws(IOException::class)
    private fun writeStream(key: String, inputStream: InputStream) {
        // Keys are hashed with MD5, so any key string becomes a 32-character lowercase hex name.
        val snapshot = cache.edit(key.md5())
        var outputStream: OutputStream
        // If opening the output fails, snapshot.abort() is called and nothing is written.
        try {
            outputStream = snapshot.getFile(0).outputStream()
        } catch (e: Exception) {
            snapshot.abort()
            return
        }

        // snapshot.commit() runs only after the copy finishes and the output stream is closed; any
        // failure calls snapshot.abort() instead and is not rethrown.
        try {
            inputStream.use { input ->
                outputStream.use { output ->
                    input.copyTo(output)
                }
                snapshot.commit()
            }
        } catch (e: Exception) {
            snapshot.abort()
        }
    }

    override fun put(key: String, bitmap: Bitmap) {
        // An RGB_565 copy is compressed, so the caller's bitmap is left untouched.
        val bytes = compressBitmap(bitmap.copy(
                Bitmap.Config.RGB_565, false))
        writeStream(key, ByteArrayInputStream(bytes))
    }

    override fun get(key: String): Bitmap? {
        // The entry stream is closed once decoding ends.
        return openEntryStream(key)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        }
    }

    override fun clear() {
        // A new instance replaces the old one, so later put and get calls go through it.
        cache.delete()
        cache = openCache()
    }
}
