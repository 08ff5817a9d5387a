package puzzle

import com.gallavio.client.controller.Controller
import com.gallavio.client.source.ThumbnailsProvider
import com.gallavio.client.storage.StorageRecord
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GallerySourceProvider : SourceProvider {
    // 2048 is the id of the gallery plugin
    private fun getGalleryPlugin() =
        Controller.getInstance().connector.getSourceById(2048)

    private fun itemPaths() = Single.fromCallable<StorageRecord> {
       queryRandomLocalPicture()
    }
    .subscribeOn(Schedulers.io())
    .map(ItemPathMapper)

    /**
     * The ThumbnailsProvider is built when this method is called, on the caller's thread. Each
     * retry reuses that same instance but runs map again, so every attempt queries a new random
     * picture.
     */
    private fun thumbnailPaths() = Single.just(
        ThumbnailsProvider(getGalleryPlugin(), Controller.getInstance())
    )
        .subscribeOn(Schedulers.io())
        .map { it.fetchPreview(queryRandomPicture(), getGalleryPlugin().activeTable) }

    /**
     * Asks for one row ordered by RANDOM(). If queryRows returns null, use is skipped and the
     * result is null.
     */
    private fun queryRandomPicture() =
        getGalleryPlugin().activeTable
            .queryRows(
                null,
                null,
                "media_type = 'picture'",
                null,
                null,
                null,
                null,
                "RANDOM()",
                "1",
                false,
            )
            ?.use {
                it.nextElement()
            }

    private fun queryRandomLocalPicture() =
        getGalleryPlugin().activeTable
            .queryRows(
                null,
                null,
                "media_type = 'picture' AND item_path LIKE 'file://%'",
                null,
                null,
                null,
                null,
                "RANDOM()",
                "1",
                false,
            )
            ?.use {
              it.nextElement()
            }

    /**
     * retry(2) resubscribes up to two more times, three tries in all, before itemPaths takes over.
     */
    override fun get(): Single<ImageSource> = thumbnailPaths()
        .retry(2)
        .onErrorResumeNext { itemPaths() }
        .map(StringToSource)
}
