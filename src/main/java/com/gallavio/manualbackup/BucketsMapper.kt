/*
 * Wraps a loaded list of media store buckets in a ShowBuckets result for the view model.
 */
package com.gallavio.manualbackup

import io.reactivex.functions.Function

internal object BucketsMapper : Function<List<MediaStoreBucket>, ManualBackupViewModel.Result> {
    override fun apply(it: List<MediaStoreBucket>): ManualBackupViewModel.Result =
            ManualBackupViewModel.Result.ShowBuckets(it)
}
