/*
 * Entry points that start the first-sync or first-scan import and return a Disposable for
 * cancelling it.
 */
package com.gallavio.uploadall

import io.reactivex.disposables.Disposable

interface ImportRunner {
    fun startFirstSync(): Disposable
    fun startFirstScan(): Disposable
}
