package com.gallavio.manualbackup

import ri.o_2

/**
 * Wraps the items unchanged. reduce pairs them with an empty selection.
 */
internal object ItemsMapper : o_2<List<MediaStoreItem>, ManualBackupViewModel.Result> {
    override fun apply(it: List<MediaStoreItem>): ManualBackupViewModel.Result =
        ManualBackupViewModel.Result.ShowItems(it)
}
