/*
 * Deletes a label on the server in the background and then removes it from the local tables.
 * enqueue schedules a one-time WorkManager request that waits for a connected network and carries
 * the label in its input data. doWork hands the label, both label tables, the run attempt count,
 * the request handler and the analytics monitor to DeleteLogic and returns whatever it decides.
 * DeleteLogic records an analytics event, sends the delete request and turns the outcome into
 * success, failure or retry. Once the outcome is not retry, or five attempts have been reached, it
 * deletes the local rows and may show a notification.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.mediametadata.MediaMetadataUtils
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.storage.FilterCriteria
import com.gallavio.client.storage.Table
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Log
import analytics.monitor.AnalyticsExtras
import analytics.monitor.AnalyticsMonitor
import app.analytics.AnalyticsHolder
import functional.Supplier
import java.io.IOException
import java.util.Vector

class LabelDeleteWorker(context: Context, workerParams: WorkerParameters): BasicNetworkWorker(context, workerParams) {

    /**
     * Read from the input data on first use, which enqueue filled through putLabel.
     */
    private val label: Label by lazy { inputData.getLabel() }

    override fun doWork(): Result {
        // A new DeleteLogic is built on every run, and runAttemptCount is passed in, so the retry
        // limit in execute counts WorkManager's own attempts of this request.
        return DeleteLogic(
            label = label,
            labelsTable = controller.labels.labelsTable,
            labelsMembership = controller.labels.labelItemsTable,
            attempt = runAttemptCount,
            sapiHandler = sapiHandler,
            analytics = AnalyticsHolder.monitor
        ).execute()
    }

    companion object {
        @JvmStatic
        fun enqueue(context: Context, label: Label) {
            // The log text comes from a Supplier object rather than a plain string.
            Log.info("LabelDeleteWorker", DeleteSchedulingMessage)
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequest.Builder(LabelDeleteWorker::class.java)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setInputData(Data.Builder().putLabel(label).build())
                        .build()
                )
        }

        private object DeleteSchedulingMessage: Supplier<String> {
            override fun get(): String { return "Scheduling work" }
        }
    }

    /**
     * Gets everything it uses through its constructor, so its outcome depends only on these
     * arguments and the calls it makes on them.
     */
    class DeleteLogic(
        private val label: Label,
        private val labelsTable: Table,
        private val labelsMembership: Table,
        private val attempt: Int,
        private val sapiHandler: SapiHandler,
        private val analytics: AnalyticsMonitor
    ) {

        fun execute(): Result {
            // trackLabelType runs before the request, so the analytics event is sent even when the
            // delete later fails. An exception thrown while tracking is also classified here.
            var result = try {
                trackLabelType()
                deleteRemote()
            } catch (e: Exception) {
                if (e is IOException) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }

            // Once no further retry is allowed, a pending retry becomes a failure and the label is removed locally
            if (Result.retry() != result || attempt >= 5) {
                val existingError = Result.retry() == result
                if (existingError) {
                    result = Result.failure()
                }
                // Runs for failure as well as success, so a server error still drops the label
                // locally. For example, an IOException on attempt 2 gives retry and skips this
                // block, but the same exception on attempt 5 becomes failure and the rows are
                // deleted.
                removeLocal()
                notifyResult(result)
            }

            return result
        }

        /**
         * Only the three listed label types send an event. Any other type sends nothing, and no
         * error is raised.
         */
        private fun trackLabelType() {
            val extras = AnalyticsExtras()
            extras.putValue(ExtraKey.ACTION, ExtraValue.LABELS_REMOVE)

            when (label.labelType) {
                "gallery" -> analytics.trackEvent(Event.MEDIA_ALBUM, extras)
                "docs" -> analytics.trackEvent(Event.FILES_SET, extras)
                "music" -> analytics.trackEvent(Event.MUSIC_PLAYLIST, extras)
            }
        }

        /**
         * The server id is looked up from the local label id in the labels table. This method
         * never returns retry; retry only comes from an IOException caught in execute.
         */
        private fun deleteRemote(): Result {
            val params = Vector<String>()
            params.add("labelid=${MediaMetadataUtils.getGuidById(label.id, labelsTable)}")

            val response = sapiHandler.query(
                "label",
                "delete",
                params,
                null,
                null,
                "POST"
            )

            // A null response counts as success, just like a response without an "error" key.
            val result = when {
                response == null -> Result.success()
                !response.has("error") -> Result.success()
                else -> Result.failure()
            }
            return result
        }

        /**
         * Membership rows are deleted before the label row. Each step has its own try, so a
         * failure in the first still lets the second run. Errors are only logged and never change
         * the result.
         */
        private fun removeLocal() {
            try {
                labelsMembership.open()
                val filter = FilterCriteria()
                val col = labelsMembership.getColumnIndex("label_id")
                filter.addCondition(col, false, 0, label.id)
                labelsMembership.deleteMatching(filter)
            } catch (e: Exception) {
                Log.error("LabelDeleteWorker", DeleteMembershipFailureMessage, e)
            }

            try {
                labelsTable.open()
                labelsTable.delete(label.id)
            } catch (e: Exception) {
                Log.error("LabelDeleteWorker", DeleteLabelFailureMessage, e)
            }
        }

        /**
         * Only success shows a notification, so a failed delete ends silently.
         */
        private fun notifyResult(result: Result) {
            if (Result.success() == result) {
                SuccessNotification.show()
            }
        }

        private object DeleteMembershipFailureMessage: Supplier<String> {
            override fun get(): String { return "Failed to remove labels membership" }
        }

        private object DeleteLabelFailureMessage: Supplier<String> {
            override fun get(): String { return "Failed to remove label" }
        }
    }

}
