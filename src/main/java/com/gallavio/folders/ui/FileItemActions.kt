package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository

/**
 * Per-file checks, one for each action that may be offered on a file row.
 */
interface FileItemActions {
    fun canSelectFile(entry: FoldersViewRepository.Item): Boolean
    fun canMoveFile(entry: FoldersViewRepository.Item): Boolean
    fun canDeleteFile(entry: FoldersViewRepository.Item): Boolean
    fun canRenameFile(entry: FoldersViewRepository.Item): Boolean
}
