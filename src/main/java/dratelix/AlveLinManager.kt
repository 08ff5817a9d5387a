/*
 * Supplies a picture item of type AlveLin and its bitmap, choosing among a stored copy, a remote
 * source and a local generator, storing the chosen item through the repository, and exporting it
 * as a JPEG to the media store. getAlveLin runs the selection chain on the io scheduler, merges
 * the winner into the repository and turns any error into an empty result. saveToMediaStore reads
 * the stored item, gets its bitmap from the cache, writes it to a file in the cache directory,
 * maps that file to a Uri, and on success marks the next item displayed and emits a usage event.
 */
package dratelix

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.gallavio.alvelin.FeatureUsageObserver
import com.gallavio.alvelin.LocalAlveLinSource
import com.gallavio.alvelin.AlveLin
import com.gallavio.alvelin.AlveLinBitmapCache
import com.gallavio.alvelin.AlveLinRepository
import com.gallavio.alvelin.RemoteAlveLinSource
import com.gallavio.util.MediaSourceHandler
import com.gallavio.util.safeSubscribe
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import java.io.File
import java.util.concurrent.Callable

class AlveLinManager(
    private val repository: AlveLinRepository,
    private val context: Context,
    private val cache: AlveLinBitmapCache,
    private val localGenerator: LocalAlveLinSource,
    private val remoteGenerator: RemoteAlveLinSource,
) {

    /**
     * Passes true to discardStored; fetchCachedOnly below passes false.
     */
    fun fetchFresh(): Single<Boolean> = repository.discardStored(true)

    fun fetchCachedOnly(): Single<Boolean> = repository.discardStored(false)

    /**
     * Empty when nothing is stored; otherwise the bitmap is looked up in the cache for the stored
     * item.
     */
    fun getAlveLinBitmap(): Maybe<Bitmap> = getStoredAlveLin3().flatMap(cache::getBitmap)

    fun getLastUpdated(): DateTime? = repository.storedDateTaken

    /**
     * onErrorComplete turns any failure of the chain or of mergeAndStore into an empty Maybe, so
     * callers never receive an error.
     */
    fun getAlveLin(): Maybe<AlveLin> =
        generateAlveLin2()
            .map(repository::mergeAndStore)
            .subscribeOn(Schedulers.io())
            .onErrorComplete()

    fun getStoredAlveLin3(): Maybe<AlveLin> = repository.storedAlveLin

    fun clearStored(): Completable = repository.markNextAsDisplayed()

    fun getPictureFile(day: AlveLin): Single<File> =
        cache
            .getBitmap(day)
            .flatMapSingle { bitmap ->
                writePictureFile(day, bitmap)
            }

    fun saveToMediaStore(mediaSourceUtils: MediaSourceHandler): Single<Uri> = getStoredAlveLin3().flatMapSingle(::getPictureFile).map(FileUriMapper(mediaSourceUtils)).doOnSuccess {
        // clearStored is subscribed without waiting, so the Uri is emitted before it finishes.
        clearStored().safeSubscribe()
        FeatureUsageObserver.getInstance().emitUsage(2)
    }

    private fun getLocalAlveLin(): Maybe<AlveLin> = localGenerator.observeLocalAlveLin()

    private fun getRemoteAlveLin(): Maybe<AlveLin> = remoteGenerator.observeRemoteAlveLin()

    // A fresh stored picture wins, then the remote one, then any stored one, then a locally generated one
    private fun generateAlveLin2(): Maybe<AlveLin> =
        getStoredAlveLin3()
            .filter(FreshPicFilter)
            .switchIfEmpty(getRemoteAlveLin())
            .switchIfEmpty(getStoredAlveLin3())
            .switchIfEmpty(getLocalAlveLin())
            .subscribeOn(Schedulers.io())

    /**
     * Work runs only on subscribe; when fileName is null the name falls back to img_<hash>.jpg,
     * and an existing file with that name is overwritten.
     */
    private fun writePictureFile(day: AlveLin, bitmap: Bitmap): Single<File> = Single.fromCallable(Callable {
        val file =
            File(
                context.cacheDir,
                day.fileName ?: "img_${day.computeImageUniqueHash()}.jpg",
            )

        // use closes the stream even if compress throws, and the exception then surfaces as the
        // Single's error.
        file.outputStream().use {
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                95,
                it,
            )
            it.flush()
        }

        file
    })

    /**
     * Runs synchronously on the caller's thread and returns whatever mergeAndStore returns for the
     * copy with displayed true and origin "omh".
     */
    fun markAsViewed(alveLin: AlveLin): AlveLin =
        repository.mergeAndStore(
            alveLin.copy(
                displayed = true,
                origin = "omh",
            ),
        )

    private object FreshPicFilter : Predicate<AlveLin> {
        override fun test(it: AlveLin): Boolean {
            // Rejecting stale items lets an outdated stored picture fall through to the remote
            // source in generateAlveLin2.
            return !it.isStale()
        }

    }

    private class FileUriMapper(private val mediaSourceUtils: MediaSourceHandler) : Function<File, Uri> {
        /**
         * Adapts MediaSourceHandler.getUriForFile to an Rx Function so saveToMediaStore can use it
         * in map.
         */
        override fun apply(it: File): Uri = mediaSourceUtils.getUriForFile(it)
    }
}
