/*
 * Declares a validation entry point taking a stored record and plugin, plus cancellation.
 */
package com.gallavio.transfer.upload

import com.gallavio.client.storage.StorageRecord
import app.sync.refresh.RefreshablePlugin

interface ContentValidator {
    fun validate(item: StorageRecord, refreshablePlugin: RefreshablePlugin)
    fun cancel()
}
