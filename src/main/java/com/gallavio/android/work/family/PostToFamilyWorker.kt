/*
 * Shares a batch of media items with the family space as background work. enqueue packs the item
 * ids and a source id into the work request's input data, with a connected-network constraint.
 * When the work runs, doWork resolves the ids and the source's metadata table and hands them to
 * PostTask. PostTask maps the ids to GUIDs, posts them in one share request and triggers a refresh
 * on success. It maps exceptions to retry or failure and shows a success or error notification
 * only once the outcome is final.
 */
package com.gallavio.android.work.family

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.mediametadata.MediaMetadataUtils
import app.platform.ServiceLocator
import app.sync.refresh.RefreshablePlugin
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.storage.Table
import org.json.JSONArray
import org.json.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Log
import com.gallavio.util.StringUtils
import java.io.IOException
import java.util.Vector
import messages.MessageLookup
import functional.Supplier

open class PostToFamilyWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    /**
     * Read from the input data once, on first use; a missing array gives an empty vector, and the
     * share request is then still sent with an empty fdoids list.
     */
    private val itemsIds: Vector<Long> by lazy {
        val ids = Vector<Long>()
        val extraItemsIds = inputData.getLongArray(EXTRA_ITEMS_IDS)
        if (extraItemsIds != null) {
            ids.addAll(extraItemsIds.toList())
        }
        ids
    }

    /**
     * The source id defaults to -1 when the input lacks it; the plugin supplies both the table
     * used for the GUID lookup and the name put into the error message.
     */
    private val refreshablePlugin: RefreshablePlugin by lazy {
        val sourceId = inputData.getInt(EXTRA_REFRESHABLE_ID, -1)
        controller.refreshablePluginManager.getSourceById(sourceId)
    }

    /**
     * runAttemptCount is passed so that PostTask can tell when retries are used up.
     */
    override fun doWork(): Result {
        return PostTask(
            itemsIds,
            runAttemptCount,
            sapiHandler,
            refreshablePlugin.metadataTable,
            refreshablePlugin.name,
            ServiceLocator.getRefreshScheduler(),
            controller.localization
        ).execute()
    }

    /**
     * Gets every collaborator through its constructor and never reads the worker's input data or
     * controller itself.
     */
    class PostTask(private val itemsIds: Vector<Long>,
                   private val attempts: Int,
                   private val sapiHandler: SapiHandler,
                   private val metadataTable: Table,
                   private val refreshableTag: String,
                   private val refreshScheduler: SelectionListener,
                   private val localization: MessageLookup) {

        /**
         * didFail becomes true only when the request threw an IOException, and it picks the
         * network error text over the generic one.
         */
        fun execute(): Result {
            var didFail = false
            var result = try {
                sendRequest()
            } catch (e: Exception) {
                if (e is IOException) {
                    didFail = true
                    Result.retry()
                } else {
                    Result.failure()
                }
            }

            // Network errors are retried until MAX_RETRIES attempts, then reported as a failure
            if (Result.retry() != result || attempts >= MAX_RETRIES) {
                // Example: at attempts 5 an IOException yields retry, which becomes failure here,
                // so WorkManager stops and the network error notification shows; at attempts 0 to
                // 4 the retry is returned with no notification.
                if (Result.retry() == result) {
                    result = Result.failure()
                }
                // Reached on success, on any non-network exception, on an error response, or when
                // retries are used up.
                handleResult(result, didFail)
            }

            return result
        }

        private fun errorMessage(isConnectionError: Boolean): String {
            return if (isConnectionError) {
                localization.getString(KEY_NETWORK_ERROR)
            } else {
                localization.getString(KEY_GENERIC_ERROR)
            }
        }


        /**
         * The body has the shape {"data": {"fdoids": [...]}}, with one GUID per item looked up in
         * the metadata table.
         */
        private fun sendRequest(): Result {
            val jsonBody = JSONObject()
            val data = JSONObject()
            val fdoids = JSONArray()
            MediaMetadataUtils.getGuidsByIdVector(itemsIds, metadataTable).forEach {
                fdoids.put(it)
            }
            data.put("fdoids", fdoids)
            jsonBody.put("data", data)
            val response = sapiHandler.query("family/media", "share", null,
                null, jsonBody, "POST")

            // A response with an "error" key is a failure that is not retried and gets the generic
            // error text; a null response takes the success branch.
            return if (response != null && response.has("error")) {
                Result.failure()
            } else {
                // The refresh runs before success is returned, so an exception thrown here is
                // mapped by execute in the same way as a request error.
                notifyRefresh()
                Result.success()
            }
        }

        private fun showErrorNotification(isConnectionError: Boolean) {
            val errorDetail = errorMessage(isConnectionError)
            // The localized template takes the source name and the item count, then its
            // ${ERROR_DETAIL} placeholder is replaced with the network or generic error text.
            val message = StringUtils.replaceAll(
                localization.getIndexedMessage(
                    KEY_ERROR_PUBLISHING_MEDIA,
                    refreshableTag, itemsIds.size
                ),
                "\${ERROR_DETAIL}",
                errorDetail
            )

            val notification = ErrorNotification.create(
                localization.getString(KEY_NOTIFICATION_TITLE),
                message,
                ErrorNotification.PersistenceType.PERMANENT
            )
            notification.show()
        }

        /**
         * Only failure or success arrives here, because execute has already turned a final retry
         * into failure.
         */
        private fun handleResult(result: Result, didFail: Boolean) {
            if (Result.failure() == result) {
                showErrorNotification(didFail)
            } else {
                SuccessNotification.show()
            }
        }

        private fun notifyRefresh() {
            refreshScheduler.onItemSelected(1024)
        }

        companion object {
            /**
             * Compared with runAttemptCount, which starts at 0, so five retries are allowed and a
             * network error on the sixth run is reported as failure.
             */
            private const val MAX_RETRIES = 5
            private const val KEY_NETWORK_ERROR = "status_network_error"
            private const val KEY_GENERIC_ERROR = "status_generic_error"
            private const val KEY_ERROR_PUBLISHING_MEDIA = "family_wall_posting_failed_notification_details"
            private const val KEY_NOTIFICATION_TITLE = "notification_action_family_wall_posting"
        }
    }

    companion object {
        private const val TAG = "PostToFamilyWorker"
        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"
        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

        /**
         * The keys written here must match the ones read by itemsIds and refreshablePlugin; the
         * list is turned into a long array because Data stores primitive arrays.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>, refreshableId: Int) {
            Log.info(TAG, Supplier { "Scheduling work" })
            val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(PostToFamilyWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(Data.Builder()
                    .putLongArray(EXTRA_ITEMS_IDS, itemsIds.toLongArray())
                    .putInt(EXTRA_REFRESHABLE_ID, refreshableId)
                    .build())
                .build()
            WorkManager.getInstance(context)
                .enqueue(workRequest)
        }
    }
}
