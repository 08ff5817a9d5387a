/*
 * Folder counterpart of the file queries: yes/no checks for select, move, delete and rename, plus
 * reading selection mode and setting a folder's selected state.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

interface FolderItemActions {
    fun canSelectFolder(folder: FoldersViewRepository.FolderEntry): Boolean
    fun isSelectionMode(): Boolean
    fun setFolderSelected(folder: FoldersViewRepository.FolderEntry, isSelected: Boolean): Boolean
    fun canMoveFolder(entry: FoldersViewRepository.FolderEntry): Boolean
    fun canDeleteFolder(entry: FoldersViewRepository.FolderEntry): Boolean
    fun canRenameFolder(entry: FoldersViewRepository.FolderEntry): Boolean
}
