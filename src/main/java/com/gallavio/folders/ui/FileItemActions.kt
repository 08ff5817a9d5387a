/*
 * Yes/no queries for whether a file entry may be selected, moved, deleted or renamed.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

interface FileItemActions {
    fun canSelectFile(entry: FoldersViewRepository.ItemEntry): Boolean
    fun canMoveFile(entry: FoldersViewRepository.ItemEntry): Boolean
    fun canDeleteFile(entry: FoldersViewRepository.ItemEntry): Boolean
    fun canRenameFile(entry: FoldersViewRepository.ItemEntry): Boolean
}
