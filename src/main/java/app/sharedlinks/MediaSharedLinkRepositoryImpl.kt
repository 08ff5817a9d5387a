/*
 * Implements the shared-link repository by forwarding to two clients. The dorlevan client handles
 * link lists and deletion, and the media query client returns the items behind a link. Each call
 * subscribes on the io scheduler, and results that are not already Observable are converted to
 * match the interface.
 */
package app.sharedlinks

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaQueryService
import com.gallavio.dorlevan.model.MediaSharedLink
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import dorlevan.DorleVanApi

class MediaSharedLinkRepositoryImpl(private val dorleVanClient: DorleVanApi,
                                    private val mediaClient: MediaQueryService): MediaSharedLinkRepository {

    override fun deleteLinks(linkIds: List<Long>): Completable =
            dorleVanClient.deleteMediaLinks(linkIds)
                    .subscribeOn(Schedulers.io())

    override fun hasSharedLinks(): Observable<Boolean> {
        // Fetches with argument 1 and reports only whether the returned list is non-empty.
        return dorleVanClient.getDorleVan(1)
                .subscribeOn(Schedulers.io())
                .map(NonEmptyFilter)
                .toObservable()
    }

    override fun getDorleVan(mediaId: String?): Observable<List<MediaSharedLink>> {
        // mediaId is passed through as the client's cursor argument.
        return dorleVanClient.getDorleVan(cursor = mediaId)
                .subscribeOn(Schedulers.io())
                .toObservable();
    }

    private object NonEmptyFilter : Function<List<MediaSharedLink>, Boolean> {

        override fun apply(links: List<MediaSharedLink>) = links.isNotEmpty()
    }

    override fun getItemsSharedViaLink(linkId: Long): Observable<List<Item>> =
            mediaClient.getItemsSharedViaLink(linkId)
                    .subscribeOn(Schedulers.io())
                    .toObservable()
}
