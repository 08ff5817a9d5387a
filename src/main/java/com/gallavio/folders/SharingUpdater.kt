/*
 * Sets sharing on or off for file guids, signalling only completion.
 */
package com.gallavio.folders

import io.reactivex.Completable

interface SharingUpdater {
    fun updateSharing(fileGuids: Set<String>, share: Boolean): Completable
}
