/*
 * Queues a pending download for each file GUID. Each GUID is resolved to an ItemInfo, its storage
 * record is looked up in the plugin's active table, and the record is queued with the plugin id
 * and the forced flag. GUIDs with no ItemInfo or no stored record are skipped without error.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.storage.StorageRecord
import app.download.CloudDeleteQueue
import app.download.PendingDownloadFactory
import io.reactivex.Completable
import io.reactivex.Observable
import app.mediametadata.MediaMetadataUtils

internal class DefaultFileDownloader(
    private val itemInfoProvider: FolderLoader = PluginItemInfoProvider(),
    private val pendingDownloadRepository: CloudDeleteQueue =
        Controller.getInstance().pendingDownloadRepository
) : SharingUpdater {

    override fun updateSharing(
        fileGuids: Set<String>,
        bwsForced: Boolean
    ): Completable {
        return Observable.fromIterable(fileGuids)
            .flatMapMaybe(itemInfoProvider::loadFolder)
            .flatMapCompletable { buildDownload(it, bwsForced) }
    }

    private fun buildDownload(itemInfo: ItemInfo, isForced: Boolean): Completable {
        // The lookup and enqueue run only when the returned Completable is subscribed, and they
        // repeat on each subscription.
        return Completable
            .fromAction {
                // A null record means nothing is enqueued and the Completable still completes
                // normally.
                loadStorageItem(itemInfo)
                    ?.let {
                        val storageRecord = it
                        val pendingDownload = PendingDownloadFactory.createWithForced(
                            storageRecord,
                            itemInfo.refreshablePlugin.id,
                            isForced,
                            null
                        )
                        pendingDownloadRepository.enqueue(pendingDownload)
                    }
            }
    }

    /**
     * Requires itemId to be a Long. Any other type throws inside fromAction, which makes the
     * Completable fail.
     */
    private fun loadStorageItem(itemInfo: ItemInfo): StorageRecord? = MediaMetadataUtils.getItemByKey(
        itemInfo.itemId as Long,
        itemInfo.refreshablePlugin.activeTable
    )
}
