/*
 * Deletes items by file guid set, signalling only completion or error.
 */
package com.gallavio.folders

import io.reactivex.Completable

interface ItemDeleter {
    fun deleteItems(fileGuids: Set<String>): Completable
}
