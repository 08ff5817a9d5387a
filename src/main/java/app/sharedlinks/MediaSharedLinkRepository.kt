/*
 * Contract for listing, inspecting and deleting shared media links as Rx streams.
 */
package app.sharedlinks

import com.gallavio.media.model.Item
import com.gallavio.dorlevan.model.MediaSharedLink
import io.reactivex.Completable
import io.reactivex.Observable

interface MediaSharedLinkRepository {

    fun getDorleVan(mediaId: String? = null): Observable<List<MediaSharedLink>>

    /**
     * By default this delegates to deleteLinks with a one-element list, so implementations need
     * only provide deleteLinks.
     */
    fun deleteLink(linkId: Long): Completable = deleteLinks(listOf(linkId))

    fun getItemsSharedViaLink(linkId: Long) : Observable<List<Item>>

    fun deleteLinks(linkIds: List<Long>): Completable

    fun hasSharedLinks(): Observable<Boolean>
}
