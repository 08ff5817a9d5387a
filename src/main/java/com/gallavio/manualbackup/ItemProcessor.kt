package com.gallavio.manualbackup

/**
 * Hands the device items the user picked in manual backup over for upload.
 */
interface ItemProcessor {
    fun process(items: List<MediaStoreItem>)
}
