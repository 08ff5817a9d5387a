/*
 * Withdraws a batch of media items from the family space as background work and deletes them
 * locally once the server accepts. enqueue stores only the item ids, with a connected-network
 * constraint. doWork takes the family plugin from the controller's local source and hands the ids,
 * its table and the collaborators to RemoveTask. RemoveTask looks up GUIDs, posts one unshare
 * request, then deletes each row, announces each deletion on the event bus and triggers a refresh.
 * Exceptions map to retry or failure, and a success or error notification appears only once the
 * outcome is final.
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
import app.family.storage.FamilyPlugin
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.MetadataBusMessage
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
import eventbus.EventBus

open class RemoveFromFamilyWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    /**
     * Built once from the input data; without the array the vector stays empty, so nothing is
     * removed locally, though the unshare request is still sent.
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
     * The local family source supplies both the metadata table and the plugin object put into
     * every bus message.
     */
    private val family: FamilyPlugin by lazy {
        controller.refreshablePluginManager.localSource
    }

    /**
     * runAttemptCount is passed so that RemoveTask can decide when to stop retrying.
     */
    override fun doWork(): Result {
        return RemoveTask(
            itemsIds,
            runAttemptCount,
            sapiHandler,
            family.metadataTable,
            family,
            controller.localization,
            ServiceLocator.getRefreshScheduler()
        ).execute()
    }

    /**
     * Works only on the values it is given, with no access to the worker's input data.
     */
    class RemoveTask(private val itemsIds: Vector<Long>,
                     private val attempts: Int,
                     private val sapiHandler: SapiHandler,
                     private val metadataTable: Table,
                     private val familyPlugin: FamilyPlugin,
                     private val localization: MessageLookup,
                     private val refreshScheduler: SelectionListener) {

        /**
         * didFail is set only for an IOException; any other exception fails at once and gets the
         * generic error text.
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
                // Example: an IOException at attempts 3 returns retry silently, while the same
                // error at attempts 5 becomes failure here and shows the network error
                // notification.
                if (Result.retry() == result) {
                    result = Result.failure()
                }
                // Runs for every final outcome, including a failure from an error response.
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
         * Each id is deleted and announced separately, so listeners get one message per item,
         * tagged with this table and the family plugin.
         */
        private fun removeItems() {
            itemsIds.forEach { id ->
                MediaMetadataUtils.removeItemFromTable(id, metadataTable)
                EventBus.getInstance().post(MetadataBusMessage(metadataTable,
                    familyPlugin, 2, null, id))
            }
        }

        /**
         * GUIDs are read from the table before the request is sent, and this order matters because
         * removeItems later deletes the rows they come from.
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
            val response = sapiHandler.query("family/media", "unshare", null,
                null, jsonBody, "POST")

            // An error key in the response fails without retry; a null response counts as success
            // and still deletes the rows.
            return if (response != null && response.has("error")) {
                Result.failure()
            } else {
                // Local rows are deleted only after the server accepted the unshare; after an
                // error response or an exception they stay in the table.
                removeItems()
                notifyRefresh()
                Result.success()
            }
        }

        private fun showErrorNotification(isConnectionError: Boolean) {
            val errorDetail = errorMessage(isConnectionError)
            // Unlike the share message, this template takes only the item count, then
            // ${ERROR_DETAIL} is replaced with the chosen error text.
            val message = StringUtils.replaceAll(
                localization.getIndexedMessage(
                    KEY_ERROR_REMOVING_MEDIA,
                    itemsIds.size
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
         * handleResult never sees retry, since execute turns it into failure first.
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
             * Checked against runAttemptCount from 0, so the sixth run is the last one and reports
             * failure on a network error.
             */
            private const val MAX_RETRIES = 5
            private const val KEY_NETWORK_ERROR = "status_network_error"
            private const val KEY_GENERIC_ERROR = "status_generic_error"
            private const val KEY_ERROR_REMOVING_MEDIA = "family_wall_removing_failed_notification_details"
            private const val KEY_NOTIFICATION_TITLE = "notification_action_family_wall_removing"
        }
    }

    companion object {
        private const val TAG = "RemoveFromFamilyWorker"
        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"

        /**
         * Takes no source id, because the worker always uses the controller's local family source.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>) {
            Log.info(TAG, Supplier { "Scheduling work" })
            val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(RemoveFromFamilyWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(Data.Builder()
                    .putLongArray(EXTRA_ITEMS_IDS, itemsIds.toLongArray())
                    .build())
                .build()
            WorkManager.getInstance(context)
                .enqueue(workRequest)
        }
    }
}
