package com.gallavio.client.controller

import com.gallavio.client.source.AbstractSource
import com.gallavio.client.source.scanner.MediaScannerOptions
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * `PluginScanner` uses all available [AbstractSource]s to scan for media items.
 */
class PluginScanner(private val plugins: List<AbstractSource>) {

    /**
     * Every scan is subscribed to. The result completes once all of them complete, fails with the
     * first error, and completes immediately when no source has a filter.
     */
    fun scan(options: MediaScannerOptions): Completable {
        return Observable.fromIterable(plugins)
                // Only sources which provide a scan implementation are used
                .filter { it.filter != null }
                .flatMapCompletable { it.filter.scan(options) }
    }

}
