package dorlevan

import com.gallavio.dorlevan.model.MediaSharedLink
import io.reactivex.Completable
import io.reactivex.b0_2

interface DorleVanApi {

    /**
     * By default this requests up to 100 links with a null cursor.
     */
    fun getDorleVan(limit: Int = 100,
                            cursor: String? = null): b0_2<List<MediaSharedLink>>

    /**
     * Delete links
     *
     * Deletes multiple links at once.
     */
    fun deleteMediaLinks(linkIds: List<Long>): Completable
}
