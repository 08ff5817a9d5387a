package app.media

import com.gallavio.media.model.Item
import io.reactivex.Observable

/**
 * Loads a list of media items.
 */
interface ItemsLoader {
    /**
     * Implementations may emit an empty list, e.g. when no link id is given.
     */
    fun loadItems(): Observable<List<Item>>
}
