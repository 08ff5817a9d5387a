/*
 * Provides media buckets and the items belonging to one bucket.
 */
package com.gallavio.manualbackup

interface MediaStoreRepository {
    fun getBuckets(): List<MediaStoreBucket>

    fun itemsIn(bucket: MediaStoreBucket): List<MediaStoreItem>
}
