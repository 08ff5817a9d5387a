/*
 * Picks a random local picture and reads its id, date added and display name from the media store.
 * The picture list comes from the controller's gallery source metadata table, keeping only items
 * MediaMetadataUtils counts as local. Listing is retried with growing delays, and an empty list or
 * final failure gives an empty Maybe. The chosen record is then looked up with a query that
 * depends on the OS version.
 */
package com.gallavio.alvelin

import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.gallavio.android.ContentAccess
import com.gallavio.client.controller.Controller
import app.sync.refresh.RefreshablePlugin
import com.gallavio.client.storage.StorageRecord
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import app.mediametadata.MediaMetadataUtils
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import org.reactivestreams.Publisher

class LocalPictureSource(private val contentResolverHelper: ContentAccess)
    : ContentProviderImageSource {
    /**
     * The random choice is safe from an empty list because retrieveLocalPictures has already
     * filtered empty lists out.
     */
    override fun load(): Maybe<AlveLinBitmapCache.ContentProviderImage> {
        return retrieveLocalPictures()
                .map(RandomPictureSelector)
                .map { readPictureInfo(it) }
    }

    private object RandomPictureSelector : Function<List<StorageRecord>, StorageRecord> {
        override fun apply(it: List<StorageRecord>) = it.random()
    }

    private object NonEmptyLocalPictureFilter : Predicate<List<StorageRecord>> {
        override fun test(it: List<StorageRecord>) = !it.isEmpty()
    }

    /**
     * The listing runs lazily on subscribe. It is retried through RetryWithDelayHandler, empty
     * results are dropped, and an error that remains after the retries ends the Maybe empty rather
     * than failed.
     */
    private fun retrieveLocalPictures(): Maybe<List<StorageRecord>> {
        return Single.fromCallable { filterValidPictures() }
                .retryWhen(RetryWithDelayHandler(MAX_RETRIES))
                .filter(NonEmptyLocalPictureFilter)
                .onErrorComplete()
    }

    private fun filterValidPictures() = findAllPictures().filter(MediaMetadataUtils::isLocalItem)

    /**
     * Fetches every record whose media_type is picture from the metadata table of the source
     * returned for that id.
     */
    private fun findAllPictures(): ArrayList<StorageRecord> {
        val client = Controller.getInstance().connector
        val galleryPlugin: RefreshablePlugin = client.getSourceById(2048)
        return MediaMetadataUtils.findAllItems(
                "media_type",
                "picture",
                galleryPlugin.metadataTable
        )
    }

    /**
     * The cursor is closed by use whichever branch is taken. A query with no rows, or a null
     * cursor, yields null instead of an image.
     */
    private fun readPictureInfo(storageRecord: StorageRecord): AlveLinBitmapCache.ContentProviderImage? {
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

    /**
     * From Android Q on, the item's own URI is queried directly. Older versions search the
     * external images table for the row whose DATA column equals the record's local path. Both ask
     * for the same three columns.
     */
    private fun queryMediaCursor(storageRecord: StorageRecord): Cursor? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val imageUri = Uri.parse(MediaMetadataUtils.getItemUri(storageRecord))
                contentResolverHelper.query2(
                        imageUri,
                        arrayOf(
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.MediaColumns.DISPLAY_NAME)
                )
            } else {
                val imagePath = MediaMetadataUtils.getItemLocalPath(storageRecord)
                contentResolverHelper.getContentResolver().query(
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

    /**
     * Pairs each error with an attempt number from 1 to maxAttempts and waits that many seconds
     * before resubscribing. With four attempts, the waits are 1, 2, 3 and 4 seconds, 10 seconds in
     * total. Once the range is used up, no further retry is requested.
     */
    private class RetryWithDelayHandler(private val maxAttempts: Int)
        : Function<Flowable<Throwable>, Publisher<*>> {
        override fun apply(it: Flowable<Throwable>): Publisher<*> {
            return it.zipWith(Flowable.range(1, maxAttempts), RetryAttemptIndex)
                    .flatMap(RetryDelayMapper)
        }

        private object RetryAttemptIndex : BiFunction<Any, Int, Int> {
            override fun apply(o: Any, integer: Int) = integer
        }

        private object RetryDelayMapper : Function<Int, Publisher<out Long>> {
            override fun apply(attempts: Int): Publisher<out Long> {
                return Flowable.timer(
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
