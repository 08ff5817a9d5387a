package com.gallavio.storage

import com.gallavio.client.storage.StorageRecord
import io.reactivex.Completable
import java.io.IOException

/**
 * Links stored rows to matching local files and updates their paths.
 */
interface LocalItemUpdater {

    /**
     * Update all the local item twins on db.
     */
    @Throws(IOException::class)
    fun updateAllTuples(): Completable

    /**
     * Update the local item twins on db.
     */
    fun updateTuple(tuple: StorageRecord): Completable

}
