package app.media

import com.gallavio.media.loader.ItemsLoaderInfo
import com.gallavio.media.model.Item
import com.gallavio.util.Log
import app.sharedlinks.MediaSharedLinkRepository
import app.wiring.AppFactory
import functional.Supplier
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Loads the items of the media shared via the link with the specified id.
 *
 * @property linkId the id of the link that shared the media items
 * @property dorleVanRepository the repository with shared links
 */
class LinkItemsLoader(
    private val linkId: Long?,
    private val dorleVanRepository: MediaSharedLinkRepository
) : ItemsLoader {

    companion object Factory {
        val tag = "ItemsFromLinkLoader"
        const val LINK_ID_ARGUMENT = "link_id_arg"

        /**
         * A missing key is logged and gives null; a present but non-numeric value also gives null,
         * without logging.
         */
        fun createLoader(arguments: HashMap<String, String>): ItemsLoader {
            // When the link id is not found, pass a null to the loader
            val linkIdToLoadItemsFrom = if (!arguments.containsKey(LINK_ID_ARGUMENT)) {
                Log.log(tag, LinkIdMissingMessage)
                null
            } else {
                // toLongOrNull returns null for text such as "" or "abc", so the loader then emits
                // an empty list.
                arguments[LINK_ID_ARGUMENT]?.toLongOrNull()
            }
            val sharedLinksRepository = AppFactory.createAlveLinPreferences()
            return LinkItemsLoader(linkIdToLoadItemsFrom, sharedLinksRepository)
        }

        /**
         * The id travels as a decimal string, e.g. 42 becomes "42", and createLoader parses it
         * back.
         */
        fun createLoaderInfo(linkId: Long): ItemsLoaderInfo {
            val loaderType = ItemsLoaderInfo.LoaderType.LoadItemsFromLink
            val arguments = hashMapOf(
                LINK_ID_ARGUMENT to linkId.toString()
            )
            return ItemsLoaderInfo(loaderType, arguments)
        }

        object LinkIdMissingMessage : Supplier<String> {
            override fun get(): String {
                return "Id of the media link is not specified: no items will be loaded"
            }
        }
    }

    object EmptyLinkIdMessage : Supplier<String> {
        override fun get(): String {
            return "Id of the media link is not specified: return empty items list"
        }
    }

    /**
     * sortedWith returns a new list and is stable, so items with equal dates keep the repository's
     * order.
     */
    object SortItemsByDate : Function<List<Item>, List<Item>> {
        override fun apply(items: List<Item>): List<Item> = items.sortedWith(ModificationDateComparator)

        // ascending order of modification date
        object ModificationDateComparator : Comparator<Item> {
            override fun compare(a: Item, b: Item): Int {
                return compareValues(a.modificationdate, b.modificationdate)
            }
        }
    }

    /**
     * A null id never reaches the repository: this emits one empty list and completes.
     */
    override fun loadItems(): Observable<List<Item>> {
        return if (linkId == null) {
            Log.log(tag, EmptyLinkIdMessage)
            Observable.just(emptyList<Item>())
        } else {
            // Every list the repository emits is re-sorted by ascending modification date.
            dorleVanRepository.getItemsSharedViaLink(linkId).map(SortItemsByDate)
        }
    }
}
