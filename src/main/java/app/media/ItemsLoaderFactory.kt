/*
 * Builds an ItemsLoader from an ItemsLoaderInfo, choosing the implementation by its loader type.
 */
package app.media

import com.gallavio.media.loader.ItemsLoaderInfo

class ItemsLoaderFactory {

    companion object Factory {
        fun createLoader(itemsLoaderInfo: ItemsLoaderInfo): ItemsLoader {
            val loaderType = itemsLoaderInfo.loaderType
            // Because its value is returned, this when must cover every loader type.
            return when (loaderType) {
                ItemsLoaderInfo.LoaderType.LoadItemsFromLink -> {
                    LinkItemsLoader.createLoader(itemsLoaderInfo.arguments)
                }
            }
        }
    }
}
