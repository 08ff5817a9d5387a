/*
 * Resolves a file GUID to an ItemInfo by searching each plugin's active media metadata table in
 * list order. The first plugin whose table contains the GUID wins. Plugins without a match produce
 * ItemInfo.EMPTY, which is then filtered out. If no plugin matches, the returned Maybe completes
 * empty.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import io.reactivex.Maybe
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.toObservable
import app.mediametadata.MediaMetadataUtils
import app.sync.refresh.RefreshablePlugin

internal class PluginItemInfoProvider(
        private val plugins: List<RefreshablePlugin> = createDefaultPlugins()
) : FolderLoader {

    /**
     * For example, if only the second plugin's table has the GUID, the first plugin yields EMPTY
     * and is filtered out. The second yields a real ItemInfo, and firstElement then stops the
     * search, so the third plugin is never queried.
     */
    override fun loadFolder(fileGuid: String): Maybe<ItemInfo> =
            plugins
                    .toObservable()
                    .map { plugin -> resolveItemInfo(fileGuid, plugin) }
                    .filter(ItemInfoPresentFilter)
                    .firstElement()

    private fun resolveItemInfo(fileGuid: String, plugin: RefreshablePlugin): ItemInfo {
        // find the storage item information by finding it by the file's
        // guid in the media metadata table
        return MediaMetadataUtils
                .findItemByGuid(fileGuid, plugin.activeTable)
                ?.let {
                    // The record key must be a Long, otherwise the cast throws.
                    ItemInfo(it.key as Long, plugin)
                } ?: ItemInfo.EMPTY
    }

    private object ItemInfoPresentFilter : Predicate<ItemInfo> {

        /**
         * Relies on equality with the shared EMPTY value, so a real item must never compare equal
         * to it.
         */
        override fun test(itemInfo: ItemInfo): Boolean = itemInfo != ItemInfo.EMPTY

    }

    companion object {

        /**
         * The order of this list sets the search priority used by loadFolder.
         */
        private fun createDefaultPlugins(): List<RefreshablePlugin> {
            return listOf(
                    Controller.getInstance().connector.getSourceById(
                            2048
                    ),
                    Controller.getInstance().connector.getSourceById(
                            256
                    ),
                    Controller.getInstance().connector.getSourceById(
                            512
                    )
            )
        }

    }
}
