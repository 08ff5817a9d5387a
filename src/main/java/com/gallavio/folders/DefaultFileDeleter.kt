/*
 * Deletes the items behind a set of file GUIDs, one batch per plugin. Each GUID is resolved to an
 * ItemInfo by the injected FolderLoader, and GUIDs that resolve to nothing are dropped. The rest
 * are grouped by their plugin's id and collected into one list per group. Each list is handed to a
 * single DeleteItemsHandler built from that group's plugin.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.DeleteItemsHandler
import com.gallavio.client.controller.ItemInfo
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.observables.GroupedObservable

internal open class DefaultFileDeleter @JvmOverloads constructor(
    private val itemInfoProvider: FolderLoader = PluginItemInfoProvider()
) : ItemDeleter {

    /**
     * An empty set completes at once. An error from any lookup or batch deletion fails the whole
     * Completable.
     */
    override fun deleteItems(fileGuids: Set<String>): Completable {
        // items are grouped by plugin so that each plugin deletes its own items in one batch
        return Observable.fromIterable(fileGuids)
            .flatMapMaybe(itemInfoProvider::loadFolder)
            .groupBy(PluginIdMapper)
            .flatMapSingle(GroupListMapper)
            .flatMapCompletable { deleteItems(it) }
    }

    private fun deleteItems(items: List<ItemInfo>): Completable =
        Completable
            .fromAction {
                // Taking items[0] is safe because groupBy only opens a group once an element
                // arrives. Every item in the list shares the same plugin id, so the first item's
                // plugin stands for the whole batch.
                createItemController(items[0]).deleteItems(items.map { it.itemId })
            }

    internal open fun createItemController(
        itemInfo: ItemInfo
    ) = DeleteItemsHandler(itemInfo.refreshablePlugin, Controller.getInstance())

    /**
     * Gives the grouping key, so items from different plugins never share a deletion batch.
     */
    private object PluginIdMapper : Function<ItemInfo, Int> {
        override fun apply(it: ItemInfo): Int = it.refreshablePlugin.id
    }

    private object GroupListMapper : Function<GroupedObservable<Int, ItemInfo>, SingleSource<out MutableList<ItemInfo>>> {
        /**
         * The Single from toList emits only once its group completes, which happens when every
         * GUID has been resolved.
         */
        override fun apply(groups: GroupedObservable<Int, ItemInfo>): SingleSource<out MutableList<ItemInfo>>? =
            groups.toList()
    }
}
