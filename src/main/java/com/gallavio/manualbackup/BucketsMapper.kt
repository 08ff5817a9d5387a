package com.gallavio.manualbackup

import ri.o_2

/**
 * Wraps the bucket list unchanged. An empty list still yields ShowBuckets.
 */
internal object BucketsMapper : o_2<List<MediaStoreBucket>, ManualBackupViewModel.Result> {
    override fun apply(it: List<MediaStoreBucket>): ManualBackupViewModel.Result =
            ManualBackupViewModel.Result.ShowBuckets(it)
}
