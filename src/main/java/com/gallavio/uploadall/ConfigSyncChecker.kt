/*
 * Answers SyncChecker from the stored configuration flag and a media query, running both on the io
 * scheduler.
 */
package com.gallavio.uploadall

import com.gallavio.client.configuration.Configuration
import com.gallavio.media.sapi.MediaQueryService

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class ConfigSyncChecker(
    private val configuration: Configuration,
    private val mediaClient: MediaQueryService
    ) : SyncChecker {

    override fun isFirstSync(): Single<Boolean> {
        return Single.fromCallable { configuration.isMediaFirstSync }
            .subscribeOn(Schedulers.io())
    }

    override fun clearFirstSyncFlag() {
        configuration.setMediaFirstSync(false)
    }

    /**
     * The availability result is inverted, so true from isAlveLinAvailable means the server is not
     * empty.
     */
    override fun isServerEmpty(): Single<Boolean> {
        // A failed query is treated as "not empty"
        return mediaClient.isAlveLinAvailable()
            .subscribeOn(Schedulers.io())
            .map { !it }
            .onErrorReturn { false }
    }
}
