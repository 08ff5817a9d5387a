package com.gallavio.alvelin

import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.gallavio.android.ContentAccess
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.GalleryPlugin
import com.gallavio.client.storage.StorageRecord
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import app.mediametadata.MediaMetadataUtils
import ri.c_2
import ri.o_2
import ri.p_2
import wq.b_2

class LocalPictureSource(private val contentResolverHelper: ContentAccess)
    : ContentProviderImageSource {
    override fun load(): Maybe<AlveLinBitmapCache.ContentProviderImage> {
        // A random picture is picked from the local items, then read back from the media store.
        return retrieveLocalPictures()
                .z(RandomPictureSelector)
                .z { readPictureInfo(it) }
    }

    private object RandomPictureSelector : o_2<List<StorageRecord>, StorageRecord> {
        /**
         * random() throws on an empty list, so only lists that passed NonEmptyLocalPictureFilter
         * may reach it.
         */
        override fun apply(it: List<StorageRecord>) = it.random()
    }

    private object NonEmptyLocalPictureFilter : p_2<List<StorageRecord>> {
        override fun test(it: List<StorageRecord>) = !it.isEmpty()
    }

    private fun retrieveLocalPictures(): Maybe<List<StorageRecord>> {
        return Single.v { filterValidPictures() }
                .E(RetryWithDelayHandler(MAX_RETRIES))
                .p(NonEmptyLocalPictureFilter)
                .q()
    }

    /**
     * Only records that MediaMetadataUtils.isLocalItem accepts are candidates.
     */
    private fun filterValidPictures() = findAllPictures().filter(MediaMetadataUtils::isLocalItem)

    private fun findAllPictures(): ArrayList<StorageRecord> {
        val client = Controller.getInstance().connector
        val galleryPlugin: GalleryPlugin = client.getSourcePlugin(2048)
        return MediaMetadataUtils.findAllItems(
                "media_type",
                "picture",
                galleryPlugin.metadataTable
        )
    }

    private fun readPictureInfo(storageRecord: StorageRecord): AlveLinBitmapCache.ContentProviderImage? {
        // Null is returned when the query yields no cursor or an empty cursor; use closes the
        // cursor either way.
        return queryMediaCursor(storageRecord)?.use {
            if (it.moveToFirst()) {
                AlveLinBitmapCache.ContentProviderImage(
                        id = it.getLong(it.getColumnIndex(MediaStore.MediaColumns._ID)),
                        dateTaken = it.getLong(it.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)) * 1000, // media store contains time in seconds
                        name = it.getString(it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                )
            } else {
                null
            }
        }
    }

    private fun queryMediaCursor(storageRecord: StorageRecord): Cursor? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val imageUri = Uri.parse(MediaMetadataUtils.getItemUri(storageRecord))
                contentResolverHelper.query(
                        imageUri,
                        arrayOf(
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.MediaColumns.DISPLAY_NAME)
                )
            } else {
                val imagePath = MediaMetadataUtils.getItemLocalPath(storageRecord)
                contentResolverHelper.contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.MediaColumns.DISPLAY_NAME),
                        MediaStore.MediaColumns.DATA + "=? ",
                        arrayOf(imagePath),
                        null
                )
            }

    private class RetryWithDelayHandler(private val maxAttempts: Int)
        : o_2<Flowable<Any>, b_2<*>?> {
        override fun apply(it: Flowable<Any>): b_2<*>? {
            return it.h0(Flowable.N(1, maxAttempts), RetryAttemptIndex)
                    .r(RetryDelayMapper)
        }

        private object RetryAttemptIndex : c_2<Any, Int, Int> {
            /**
             * The error value is dropped, so only the attempt index drives the delay.
             */
            override fun apply(o: Any, integer: Int) = integer
        }

        private object RetryDelayMapper : o_2<Int, b_2<out Long>> {
            override fun apply(attempts: Int): b_2<out Long> {
                // Attempt n waits n seconds, so each retry waits longer than the last.
                return Flowable.a0(
                        attempts.toLong(),
                        TimeUnit.SECONDS
                )
            }
        }
    }

    companion object {
        private const val MAX_RETRIES = 4
    }
}
