package com.gallavio.storage

import android.os.Build
import com.gallavio.client.storage.FilterCriteria
import com.gallavio.client.storage.StorageRecord
import com.gallavio.util.RxUtils
import com.gallavio.util.StringUtils
import com.gallavio.util.rx.RxTables
import io.reactivex.Completable
import app.sync.refresh.RefreshablePlugin
import java.io.File
import java.io.IOException

internal class LocalItemUpdaterImpl(
    private val localTwinDetection: TwinDetection,
    private val refreshablePlugin: RefreshablePlugin,
    private val batchSize: Int
) : LocalItemUpdater {

    /**
     * Returns null without consulting twin detection when the name or the media type is null or
     * empty.
     */
    private fun readLocalItemInfo(tuple: StorageRecord): LocalItemInfo? {
        val name = tuple.getString(tuple.columnIndex("name"))
        val size = tuple.getLong(tuple.columnIndex("size"))
        val mediaType = tuple.getString(tuple.columnIndex("media_type"))

        return if (StringUtils.isNullOrEmpty(name) || StringUtils.isNullOrEmpty(mediaType)) null
        else localTwinDetection.findTwin(name, size, mediaType)
    }

    private fun applyLocalItemInfo(tuple: StorageRecord, info: LocalItemInfo) {
        // Update values
        tuple.putString(tuple.columnIndex("item_path"), "file://" + info.path)
        // parentFile is null for a path with no directory part, so native_folder_name is then
        // written as null.
        val parentDir = File(info.path).parentFile
        tuple.putString(tuple.columnIndex("native_folder_name"), parentDir?.name)
        tuple.putLong(tuple.columnIndex("item_remote_dirty"), 0)
        // On versions before Q, item_uri is not written at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tuple.putString(tuple.columnIndex("item_uri"), info.uri.toString())
        }
    }

    @Throws(IOException::class)
    override fun updateAllTuples(): Completable {
        return refreshablePlugin.activeTable
            .apply { open() }
            .run {
                val filter = FilterCriteria().apply {
                    // Selects only the columns that readLocalItemInfo reads, plus id.
                    setColumns(arrayOf("id", "name", "size", "media_type"))
                }

                // Rows without a twin give an empty Maybe and are dropped. Each matched row gets a
                // fresh record with the same key, and only those records become update operations.
                RxTables.toObservable(select(filter))
                    .flatMapMaybe { tuple ->
                        // Update values with the local file info
                        RxUtils.toMaybe(
                            readLocalItemInfo(tuple)
                                ?.let { info: LocalItemInfo ->
                                    val newRecord = newRecordWithKey(tuple.key)
                                    applyLocalItemInfo(newRecord, info)
                                    newRecord
                                }
                        )
                    }
                    // 1 marks an update operation
                    .map { this.TableOperation(1, it) }
                    .buffer(batchSize)
                    .map {
                        // buffer groups operations into lists of batchSize, and the last list may
                        // be shorter. For example, 250 matches with batchSize 100 run as batches
                        // of 100, 100 and 50.
                        this.executeBatch(it)
                    }
                    .run { Completable.fromObservable(this) }
            }
    }

    override fun updateTuple(tuple: StorageRecord): Completable {
        // The work runs only when the Completable is subscribed. It changes the passed record in
        // place and does not write it back to the table.
        return Completable.fromAction {
            readLocalItemInfo(tuple)?.let {
                applyLocalItemInfo(tuple, it)
            }
        }
    }
}
