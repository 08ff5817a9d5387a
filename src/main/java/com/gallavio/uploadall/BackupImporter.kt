/*
 * Runs the initial media import by scanning every enabled AbstractMediaSource that has a scanner
 * and an import mode other than none, then running the unprotected-items scan. startFirstSync
 * gates this on SyncChecker reporting a first sync, and it gates the source scan on an empty
 * server. startFirstScan runs the import without these checks. Both subscribe on the io scheduler
 * and send errors to RxUtils.LOG_ERROR.
 */
package com.gallavio.uploadall

import com.gallavio.android.source.media.AbstractMediaSource
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.UnprotectedItemsNotifier
import com.gallavio.client.source.scanner.MediaScannerOptions
import com.gallavio.util.RxUtils

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BackupImporter(
        private val checker: SyncChecker,
        private val controller: Controller) : ImportRunner {

    // On first sync, scans the local sources only if the server holds no items, then clears the flag
    override fun startFirstSync(): Disposable {
        // filter turns the Single into a Maybe, so when this is not the first sync the chain
        // completes at once and the success callback still clears the flag.
        return checker.isFirstSync()
            .filter { it }
            .subscribeOn(Schedulers.io())
            .flatMapCompletable { firstSync ->
                checker.isServerEmpty()
                    .filter { it }
                    .flatMapCompletable {
                        // This runs only when the server is empty, but the andThen after it runs
                        // on every first sync, because an empty Maybe still completes.
                        performFirstScan()
                    }.andThen(unprotectedItemsScan(firstSync))
            }.subscribe({ checker.clearFirstSyncFlag() }, RxUtils.LOG_ERROR)
    }

    override fun startFirstScan(): Disposable {
        return performFirstScan()
            .subscribeOn(Schedulers.io())
            .andThen(unprotectedItemsScan(true))
            .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR)
    }

    /**
     * Both callers here pass true, because startFirstSync only reaches this after filtering on
     * true, so the notifier scan always runs.
     */
    private fun unprotectedItemsScan(firstSync: Boolean): Completable =
        if (firstSync) UnprotectedItemsNotifier(controller).scanUnprotectedItems() else Completable.complete()


    private fun performFirstScan(): Completable {
        val connector = controller.connector
        // Sources without a filter and sources that are not AbstractMediaSource are skipped, and
        // initDataDirectories runs before each scan. flatMapCompletable runs the scans
        // concurrently and completes when all of them finish, or fails on the first error.
        return Observable.fromIterable(connector.enabledSourceList)
            .filter { it.filter != null }
            .filter { it is AbstractMediaSource }
            .map { it as AbstractMediaSource }
            .doOnNext { it.initDataDirectories() }
            .flatMapCompletable(this::performFirstScanForSource)
    }

    private fun performFirstScanForSource(source: AbstractMediaSource): Completable {
        val scanner = source.filter
        if (scanner != null) {
            val importMode = source.importMode
            // A source with import mode none completes without scanning; otherwise the scan runs
            // with duplicate checking on.
            if (!importMode.isImportNone) {
                val options = MediaScannerOptions()
                options.checkDuplicates = true
                options.importMode = importMode
                return scanner.scan(options)
            }
        }
        return Completable.complete()
    }
}
