/*
 * Checks used to decide on a first-sync import, and to clear the first-sync flag afterwards.
 */
package com.gallavio.uploadall

import io.reactivex.Single

interface SyncChecker {
    fun isFirstSync(): Single<Boolean>
    fun clearFirstSyncFlag()

    fun isServerEmpty(): Single<Boolean>
}
