/*
 * Searches a folder by query text, emitting item entries; EmptyFolderSearch always emits an empty
 * list.
 */
package com.gallavio.folders

import io.reactivex.Single

interface FolderSearch {
    fun search(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.ItemEntry>>

    object EmptyFolderSearch : FolderSearch {
        override fun search(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.ItemEntry>> = Single.just(emptyList())
    }
}
