/*
 * Searches items from three plugin sources by name and keeps only those lying in a given folder or
 * any folder below it. `search` zips two independent Singles. `getFolderLuids` walks the folder
 * tree from a guid and collects every luid into a set. `searchPlugins` runs the same name query on
 * each plugin's active table and concatenates the parsed rows. The combined result keeps only
 * items whose parent folder luid is in that set. The table queries in `getSubfolderLuids` and
 * `searchPlugin` run when those methods are called, not when the returned stream is subscribed.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.source.FolderTable
import com.gallavio.client.storage.RecordCursor
import com.gallavio.client.storage.StorageRecord
import com.gallavio.util.rx.RxTables
import hu.akarnokd.rxjava2.operators.FlowableTransformers
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.toObservable
import app.sync.refresh.RefreshablePlugin

class FolderSearchRepositoryImpl(
    val folders: FolderTable = FolderTable(),
    private val plugins: List<RefreshablePlugin> = loadPlugins()
) : FolderSearch {

    companion object {
        /**
         * Used only when the constructor gets no plugin list, so each default instance fetches the
         * three sources from the controller's connector by id.
         */
        private fun loadPlugins(): List<RefreshablePlugin> {
            val controller = Controller.getInstance()
            return listOf(
                controller.connector.getSourceById(2048),
                Controller.getInstance().connector.getSourceById(256),
                Controller.getInstance().connector.getSourceById(512)
            )
        }
    }

    /** Returns a list of all luids of the immediate subfolders of a folder. */
    fun getSubfolderLuids(
        folderLuid: Long
    ): Flowable<Long> {
        val table = folders.table
        val query = table.newCriteria()
        // Restricts rows by their parent_id column against folderLuid, so only immediate children
        // match.
        query.addCondition(table.getColumnIndex("parent_id"), true, 0, folderLuid)
        val subfolders = table.select(query)
        // `use` closes the cursor even if iteration throws, and copying keys into a list first
        // means the returned Flowable never holds the cursor open.
        val subfoldersLuids = subfolders.use {
            val luids = arrayListOf<Long>()
            while (it.hasMoreElements()) {
                val folder = it.nextElement()
                // The row key must be a Long; any other type fails this cast with
                // ClassCastException.
                luids.add(folder.key as Long)
            }
            luids
        }
        return Flowable.fromIterable(subfoldersLuids)
    }

    /** Returns the luid of a folder given its guid. */
    fun getLuidFromGuid(guid: String): Single<Long> {
        // The lookup runs on subscription; if the Maybe completes empty, `toSingle` turns that
        // into a NoSuchElementException error.
        return Maybe.fromCallable {
            val folder = folders.findFolderByGuid(guid)
            return@fromCallable folder.folderId
        }.toSingle()
    }

    /** Returns the luids of all subfolders of a folder, including the luid of that folder itself. */
    private fun getFolderLuids(folderGuid: String): Single<Set<Long>> {
        // `expand` feeds every emitted luid back into `getSubfolderLuids`, covering the whole
        // subtree. For example, folder 1 with children 2 and 3, where 3 has child 4, yields {1, 2,
        // 3, 4}.
        return getLuidFromGuid(folderGuid).toFlowable()
            .compose(FlowableTransformers.expand { luid: Long -> getSubfolderLuids(luid) })
            .collectInto(mutableSetOf<Long>()) { set, luid -> set.add(luid) }
            .map { it.toSet() }
    }

    fun parseItem(tuple: StorageRecord): SearchItem {
        // Despite its name, `luid` holds the guid column, so the entry id becomes "item_" followed
        // by the guid.
        val luid = tuple.getStringField(tuple.getColumnIndex("guid"))
        val entry = FoldersViewRepository.ItemEntry(
            "item_$luid",
            tuple.getStringField(tuple.getColumnIndex("name")),
            tuple.getLongField(tuple.getColumnIndex("last_modified")),
            tuple.getStringField(tuple.getColumnIndex("media_type")),
            tuple.getStringField(tuple.getColumnIndex("guid")),
            tuple.getLongField(tuple.getColumnIndex("size")),
            tuple.getStringField(tuple.getColumnIndex("item_etag"))
        )
        // Keeps the parent folder id beside the entry so `search` can filter by folder.
        return SearchItem(
            entry,
            tuple.getLongField(tuple.getColumnIndex("parent_folder_id"))
        )
    }

    /** Parses all rows of a cursor into a list of search items. */
    fun consumeItems(queryResult: RecordCursor): Single<List<SearchItem>> {
        // `toList` emits one list only after the cursor's observable completes.
        return RxTables.toObservable(queryResult)
            .map {
                return@map parseItem(it)
            }
            .toList()
    }

    /** Searches a plugin's items whose name contains the given text and that belong to a folder. */
    fun searchPlugin(
        searchName: String,
        plugin: RefreshablePlugin
    ): Single<List<SearchItem>> {
        val searchTable = plugin.activeTable
        val query = plugin.activeTable.newCriteria()
        // The % wildcards around the text match names containing it anywhere.
        query.addCondition(
            searchTable.getColumnIndex("name"),
            true,
            6,
            "%$searchName%"
        )
        query.addCondition(
            searchTable.getColumnIndex("parent_folder_id"),
            true,
            8,
            "NOT NULL"
        )
        query.addCondition(
            searchTable.getColumnIndex("parent_folder_id"),
            true,
            1,
            -1L
        )
        query.addCondition(searchTable.getColumnIndex("guid"), true, 8, "NOT NULL")
        query.addCondition(searchTable.getColumnIndex("item_etag"), true, 8, "NOT NULL")
        // The select runs immediately here, before the returned Single is subscribed.
        val results = searchTable.select(query)
        return consumeItems(results)
    }

    fun searchPlugins(
        searchQuery: String
    ): Single<List<SearchItem>> {
        // Each plugin's list is appended to an accumulator starting empty, so an empty plugin list
        // yields an empty result.
        return plugins.toObservable()
            .flatMapSingle { searchPlugin(searchQuery, it) }
            .reduce(listOf<SearchItem>(), { t1, t2 -> t1 + t2 })
    }

    override fun search(
        searchQuery: String,
        folderGuid: String
    ): Single<List<FoldersViewRepository.ItemEntry>> {
        // Both Singles must succeed; an error in either fails the search. With folder set {1, 2},
        // an item whose folderLuid is 2 is kept and one with 5 is dropped.
        return Singles.zip(
            getFolderLuids(folderGuid),
            searchPlugins(searchQuery)
        ) { folderLuids, searchItems ->
            searchItems.filter { l -> folderLuids.contains(l.folderLuid) }.map { it.item }
        }
    }

    data class SearchItem(val item: FoldersViewRepository.ItemEntry, val folderLuid: Long)
}
