package com.gallavio.transfer.upload

import app.mediametadata.MediaMetadataUtils
import app.platform.ServiceLocator
import app.sync.refresh.RefreshablePlugin
import app.transfer.UploadEventBus
import com.gallavio.client.controller.ContentValidationTask
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.ProgressListener
import com.gallavio.client.storage.StorageRecord
import com.gallavio.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Handles the content validation status for a single item of a plugin.
 *
 * If the item is found to be in a pending content validation state, this
 * validator polls the content validation until it reports the item is no
 * longer in that state, publishing the item as validating on every round.
 *
 * When the item is no longer in a validating state, the job ends.
 *
 * Validation polling only runs for a limited amount of time. If the item is
 * still validating afterwards, the validation scheduler is triggered.
 */
class SingleContentValidation(
    private val contentValidation: ContentValidationTask,
    private val uploadsMonitor: UploadEventBus<ItemInfo>,
    private val contentValidationScheduler: ProgressListener,
    private val retryDelay: Long,
    private val timeout: Long
) : ContentValidator {
    /**
     * Defaults poll every 5 s for at most 60 s, which is about 12 rounds.
     */
    constructor(contentValidation: ContentValidationTask) : this(
        contentValidation,
        UploadEventBus.getInstance(),
        ServiceLocator.getServices().getContentValidationScheduler(),
        /* retryDelay = */ 5_000L,
        /* timeout = */ 60_000L
    )

    @Volatile
    private var job: Job? = null

    override fun validate(item: StorageRecord, refreshablePlugin: RefreshablePlugin) {
        try {
            if (!needsValidation(item)) return
            Log.debug(TAG) { "Handling content validation for item ${readItemId(item)} from ${refreshablePlugin.name}" }

            // Start a new async job that loops the validation status until the item no longer is pending
            var validating = true
            // runBlocking holds the calling thread until the polling job ends, so validate returns
            // only after polling finishes.
            runBlocking {
                job = launch {
                    // On timeout the job is cancelled without rethrowing here, so validating stays
                    // true and the scheduler takes over.
                    withTimeout(timeout) {
                        while (validating && isActive) {
                            // Each round publishes first and then waits, so the first status check
                            // comes retryDelay after the start.
                            publishItemInfo(item, refreshablePlugin)
                            delay(retryDelay)
                            Log.debug(TAG) { "Updating content validation status" }
                            validating = contentValidation.validateItem(parseItemGuid(item))
                        }
                    }
                }
            }

            // Job done. Was the validation successful or was it cancelled?
            if (validating) {
                // This is also true after a timeout, because the timeout cancels the job.
                if (job?.isCancelled == true) {
                    Log.debug(TAG) { "Content validation cancelled" }
                }
                // Still validating: leave it to the scheduler
                Log.debug(TAG) { "Item is still validating. Triggering delayed content validation" }
                // Reached on timeout and after cancel(); an exception from validateItem skips this
                // and lands in the catch.
                contentValidationScheduler.onProgress(refreshablePlugin.id)
            } else {
                Log.debug(TAG) { "Content validation done" }
            }
        } catch (e: Throwable) {
            // Failures, including an itemId that is not a Long, are logged and never rethrown.
            Log.error(TAG, { "Failed to handle content validation" }, e)
        }
    }

    override fun cancel() {
        // This only has an effect while validate is polling; cancelling an already finished job
        // does nothing.
        job?.cancel()
    }

    private fun parseItemGuid(item: StorageRecord): Long {
        return MediaMetadataUtils.getGuid(item).toLong()
    }

    private fun readItemId(item: StorageRecord): Long = item.key as Long

    private fun publishItemInfo(item: StorageRecord, refreshablePlugin: RefreshablePlugin) {
        val itemInfo = ItemInfo.of(readItemId(item), refreshablePlugin)
        uploadsMonitor.onValidating(itemInfo)
    }

    private fun needsValidation(item: StorageRecord): Boolean {
        return MediaMetadataUtils.hasPendingUploadState(item)
    }

    companion object {
        private const val TAG = "SingleContentValidation"
    }
}
