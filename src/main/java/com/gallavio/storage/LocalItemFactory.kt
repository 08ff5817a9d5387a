package com.gallavio.storage

import android.net.Uri
import io.reactivex.Single
import app.sync.refresh.RefreshablePlugin
import java.io.File

/**
 * Classes that implement this interface inherit local factory pattern, providing
 * appropriate LocalItem.
 */
interface LocalItemFactory {

    /**
     * Return a new LocalItem for the given uri.
     */
    fun createFromUri(uri: Uri, refreshablePlugin: RefreshablePlugin): Single<LocalItem>

    /**
     * Return a new LocalItem for the given file.
     */
    fun createFromFile(file: File, refreshablePlugin: RefreshablePlugin): Single<LocalItem>
}
