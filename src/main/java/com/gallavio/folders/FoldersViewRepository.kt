/*
 * Exposes folder and media operations to the folders screen by wrapping the folder API, the media
 * query service, search, deletion and sharing collaborators as Rx streams. Most network calls are
 * moved onto the io scheduler here, so callers only choose where to observe. Server Folder and
 * media Item models are converted into FolderEntry and ItemEntry, which share the SortableEntry
 * date key and are sorted newest first. getFoldersAndItems runs folder listing and paged item
 * listing together and combines them into one FoldersModel. Some operations pick an endpoint from
 * the server's sapiVersion.
 */
package com.gallavio.folders

import app.folder.FolderApi
import app.network.cursor
import app.network.mapWithCursor
import com.gallavio.client.controller.ServerCaps
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item as MediaItem
import com.gallavio.media.sapi.MediaQueryService
import com.gallavio.util.LogUtils
import com.gallavio.util.Version
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers

/**
 * rootFolderNameProvider is a plain function returning a String, and it supplies the display name
 * that replaces the server's root folder name.
 */
class FoldersViewRepository(
        private val searchProvider: FolderSearch,
        private val fileDeleteHandler: ItemDeleter,
        private val fileDownloadHandler: SharingUpdater,
        private val mediaClient: MediaQueryService,
        private val folderClient: FolderApi,
        private val serverCaps: ServerCaps,
        private val rootFolderNameProvider: () -> String = AppNameProvider()
) {
    companion object {
        private const val TAG = "FoldersViewRepository"
        /**
         * listItems passes this value as the second argument to getItemsForFolder and multiplies
         * it by the page index for the third, so page 2 sends 1000 and 2000.
         */
        val defaultDelayMs = 1000L
    }

    /**
     * Lets folders and items go through the same sortEntries call and share one list in
     * FoldersModel, with date as the only sort key.
     */
    interface SortableEntry {
        val date: Long
    }

    /**
     * Flattens the returned folder list and keeps the first folder whose isMagic is true. If none
     * matches, firstOrError fails the Single with NoSuchElementException.
     */
    fun getRootFolder(): Single<FolderEntry> {
        return folderClient.getRootFolder()
                .subscribeOn(Schedulers.io())
                .flatMapObservable { folders -> folders.toObservable() }
                .filter(Folder::isMagic)
                .map(::convertFolder)
                .map { folderEntry ->
                    folderEntry.copy(name = rootFolderNameProvider.invoke())
                }
                .doOnError { throwable -> LogUtils.error(TAG, { "Root folder query failed" }, throwable) }
                .firstOrError()
    }

    /**
     * The "folder_" prefix keeps entry ids distinct from "item_" ids in a mixed list, so folder 42
     * becomes "folder_42" with folderId "42". isShared is true whenever linkid is non-null.
     */
    private fun convertFolder(folder: Folder) =
            FolderEntry("folder_${folder.id}", folder.name, folder.date, folder.id.toString(),
                    folder.linkid != null, folder.expires)

    /**
     * A null etag is replaced with the current time in milliseconds, so such an item gets a
     * different etag on each conversion.
     */
    private fun convertItem(item: MediaItem) =
            ItemEntry("item_${item.guid}", item.name, item.modificationdate, item.mediatype.value,
                    item.guid.toString(), item.size, item.etag ?: System.currentTimeMillis().toString())

    fun queryFolders(guid: String): Single<List<FolderEntry>> {
        return listFolders(guid)
                .map(::sortFolders)
    }

    fun deleteItems(fileGuid: Set<String>): Completable {
        return fileDeleteHandler.deleteItems(fileGuid)
                .subscribeOn(Schedulers.io())
    }

    fun deleteFolder(id: Long): Single<DeleteFolderResponse> =
            folderClient.deleteFolder(id)
                    .subscribeOn(Schedulers.io())

    private fun checkSapiVersion(): Boolean {
        val currentVersion = serverCaps.sapiVersion
        return (currentVersion >= Version.parse("24.0.0.12") && currentVersion < Version.parse("25.0.0.0"))
                || (currentVersion >= Version.parse("25.0.0.3"))
    }

    fun deleteFolders(folderIds: List<Long>): Completable {
        // An empty list completes at once without calling the server.
        if (folderIds.isEmpty()) {
            return Completable.fromAction { }
        }

        // Newer servers take one batch request. Otherwise concatMapSingle deletes one folder at a
        // time in list order, and the first failure ends the stream, so later ids are not
        // attempted.
        return if (checkSapiVersion()) {
            folderClient.deleteFolders(folderIds)
                    .subscribeOn(Schedulers.io())
                    .ignoreElement()
        } else {
            folderIds.toObservable()
                    .concatMapSingle { deleteFolder(it) }
                    .ignoreElements()
                    .subscribeOn(Schedulers.io())
        }
    }

    /**
     * folderGuid must be numeric, because toLong throws NumberFormatException at call time before
     * any stream is built.
     */
    fun deleteLinks(folderGuid: String): Completable =
            folderClient.deleteLinks(listOf(folderGuid.toLong()))
                    .subscribeOn(Schedulers.io())

    fun createFolder(folderName: String, parentFolderId: Long): Single<CreateFolderResponse> {
        return folderClient.createFolder(folderName, parentFolderId)
                .subscribeOn(Schedulers.io())
    }

    fun getShareLink(folderGuid: String): Single<String> {
        // Servers at 24.1.0 or later use createLinkToFolder, and older ones use
        // createLinkBackCompat.
        return if (serverCaps.sapiVersion >= Version.parse("24.1.0")) {
            folderClient.createLinkToFolder(folderGuid.toLong())
                    .subscribeOn(Schedulers.io())
        } else {
            folderClient.createLinkBackCompat(folderGuid.toLong())
                    .subscribeOn(Schedulers.io())
        }
    }

    /**
     * Each createShareLinkWith variant passes only one named argument to shareLinkWithPermissions,
     * so the others keep that method's defaults.
     */
    fun createShareLinkWithLabel(folderGuid: String, label: String?): Single<String> {
        return folderClient.shareLinkWithPermissions(folderGuid.toLong(), label)
                .subscribeOn(Schedulers.io())

    }

    fun createShareLinkWithFlag(folderGuid: String, allowRepost: Boolean): Single<String> {
        return folderClient.shareLinkWithPermissions(folderGuid.toLong(), allowDownload = allowRepost)
                .subscribeOn(Schedulers.io())
    }

    fun createShareLinkWithExpiry(folderGuid: String, expires: Long): Single<String> {
        return folderClient.shareLinkWithPermissions(folderGuid.toLong(), expiration = expires)
                .subscribeOn(Schedulers.io())
    }

    /**
     * Takes only the first folder of the response. An empty list makes first() throw inside map,
     * so the Single fails and the error is logged.
     */
    fun getFolders(folderGuid: String): Single<FolderEntry> =
            folderClient.getFolders(listOf(folderGuid.toLong()))
                    .map { it.first() }
                    .map(::convertFolder)
                    .subscribeOn(Schedulers.io())
                    .doOnError { throwable -> LogUtils.error(TAG, { "Get folder failed" }, throwable) }

    /**
     * zip subscribes to both requests and fails if either one fails. Folders come before items,
     * and each group is sorted newest first.
     */
    fun getFoldersAndItems(guid: String): Single<FoldersModel> {
        return Single.zip(listFolders(guid), listItems(guid),
                BiFunction<List<FolderEntry>, List<ItemEntry>, FoldersModel> { folders, items ->
                    FoldersModel(sortEntries(folders) + sortEntries(items))
                })
    }

    fun sortEntries(entries: List<SortableEntry>): List<SortableEntry> {
        // Negating the date gives descending order, so dates 5 and 9 come out as 9 then 5.
        return entries.sortedBy { -it.date }
    }

    fun listFolders(guid: String): Single<List<FolderEntry>> {
        return folderClient.listFolder(guid.toLong())
                .subscribeOn(Schedulers.io())
                .map { folders -> folders.map { folder -> convertFolder(folder) } }
                .doOnError { throwable -> LogUtils.error(TAG, { "Online query for folders failed" }, throwable) }
    }

    /**
     * Returns the folders referenced by the page of links at [cursor].
     */
    fun getLinkedFolders(cursor: String? = null): Single<List<FolderEntry>> {
        // The flatMap result selector keeps each page's link ids next to the fetched folders, so
        // the links page cursor is carried onto the converted folder list. An empty page skips the
        // getFolders request.
        return folderClient.getLinks(cursor = cursor)
                .map { links -> links.mapWithCursor { it.folderid } }
                .toObservable()
                .flatMap({ ids ->
                    if (ids.isNotEmpty()) folderClient.getFolders(ids).toObservable()
                    else Observable.just(emptyList())
                }) { foldersIds, foldersList ->
                    foldersIds to foldersList
                }
                .map { foldersPair ->
                    foldersPair.second.mapWithCursor({ convertFolder(it) }, foldersPair.first.cursor())
                }
                .firstOrError()
                .subscribeOn(Schedulers.io())
    }

    fun sortFolders(folders: List<FolderEntry>): List<FolderEntry> {
        return folders.sortedBy { -it.date }
    }

    fun sortItems(items: List<ItemEntry>): List<ItemEntry> {
        return items.sortedBy { -it.date }
    }

    /**
     * range emits page indices lazily, and each map call makes one blocking request on the io
     * thread. takeUntil still passes on the page whose hasMore is false, so the last page is kept.
     * reduce then joins all pages in page order. An empty folder costs one request and yields an
     * empty list.
     */
    fun listItems(guid: String): Single<List<ItemEntry>> {
        return Observable.range(0, Int.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                // Fetch one page per iteration until the server reports that there are no more items.
                .map { page -> mediaClient.getItemsForFolder(guid.toLong(), defaultDelayMs, page * defaultDelayMs) }
                .takeUntil { res -> !res.hasMore() }
                .map(GetMediaWrapper::getMedia)
                .reduce(emptyList<MediaItem>()) { acc, res ->
                    acc + res
                }
                .map { it.map(::convertItem) }
                .doOnError { throwable -> LogUtils.error(TAG, { "Online query for items failed:" }, throwable) }
    }

    fun searchItems(searchQuery: String, folderGuid: String): Single<List<ItemEntry>> =
            searchProvider.search(searchQuery, folderGuid)
                    .doOnError { throwable -> LogUtils.error(TAG, { "Recursive search failed with exception:" }, throwable) }
                    .map { sortItems(it) }

    fun addToFolder(fileGuids: List<Long>, folderId: Long): Completable =
            folderClient.addToFolder(fileGuids, folderId)
                    .subscribeOn(Schedulers.io())

    fun removeFromFolder(fileIds: List<Long>, folderId: Long): Completable =
            folderClient.removeFromFolder(fileIds, folderId)
                    .subscribeOn(Schedulers.io())

    fun downloadFiles(fileGuids: Set<String>, share: Boolean): Completable {
        // Delegates to the sharing updater with the share flag unchanged, on the io scheduler.
        return fileDownloadHandler.updateSharing(fileGuids, share)
                .subscribeOn(Schedulers.io())
    }

    /**
     * Requests links for this single folder id, which is parsed from folderGuid with toLong.
     */
    fun getFolderLinks(folderGuid: String): Single<List<FolderLink>> =
            folderClient.getLinks(listOf(folderGuid.toLong()))
                    .subscribeOn(Schedulers.io())

    fun renameFolder(guid: Long, folderName: String): Single<RenameFolderResponse> =
            folderClient.renameFolder(guid, folderName)
                    .subscribeOn(Schedulers.io())

    /**
     * id carries the "folder_" prefix for list identity, while folderId holds the bare server id
     * used in API calls.
     */
    data class FolderEntry(val id: String, val name: String, override val date: Long,
                           val folderId: String, val isShared: Boolean, val expires: Long) : SortableEntry

    data class ItemEntry(val id: String, val name: String, override val date: Long, val mediaType: String,
                    val guid: String, val size: Long, val etag: String) : SortableEntry

    /**
     * Holds folders and items as one list of SortableEntry, in the order that getFoldersAndItems
     * builds it.
     */
    data class FoldersModel(val entries: List<SortableEntry>)
}
