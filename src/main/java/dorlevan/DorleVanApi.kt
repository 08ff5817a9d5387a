/*
 * Declares a paged listing of shared media links and a bulk deletion of links by id, as RxJava
 * types.
 */
package dorlevan

import com.gallavio.dorlevan.model.MediaSharedLink
import io.reactivex.Completable
import io.reactivex.Single

interface DorleVanApi {

    /**
     * The defaults ask for the first page of up to 100 links.
     */
    fun getDorleVan(limit: Int = 100,
                            cursor: String? = null): Single<List<MediaSharedLink>>

    /**
     * Delete links
     *
     * Deletes multiple links at once.
     */
    fun deleteMediaLinks(linkIds: List<Long>): Completable
}
