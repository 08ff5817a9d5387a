/*
 * Wraps the items loaded from a bucket in a ShowItems result for the view model.
 */
package com.gallavio.manualbackup

import io.reactivex.functions.Function

internal object ItemsMapper : Function<List<MediaStoreItem>, ManualBackupViewModel.Result> {
    override fun apply(it: List<MediaStoreItem>): ManualBackupViewModel.Result =
        ManualBackupViewModel.Result.ShowItems(it)
}
