/*
 * Removes a label from shared sets on the server as a one-off background job that waits for a
 * network connection. schedule stores the label and a refreshable-source id in the work input.
 * When WorkManager runs the worker, doWork decodes both lazily and passes them, with controller
 * services, to RemoveShareTask. The task shows a toast, posts the removal request and, on success,
 * clears the share fields of the local label row. I/O failures become retries until the attempt
 * limit, after which a notification reports the outcome.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.screen.ScreenNavigator
import app.sync.refresh.RefreshablePlugin
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.services.ExternalServiceHandler
import com.gallavio.client.source.Label
import com.gallavio.client.storage.Table
import org.json.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Log
import com.gallavio.util.StringUtils
import messages.MessageLookup
import eventbus.GlobalEventBus
import java.io.IOException

class LabelRemoveShareWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    /**
     * Decoded from the work input only on first access, so the read happens during doWork rather
     * than at construction.
     */
    private val label: Label by lazy { inputData.getLabel() }

    /**
     * The id falls back to -1 when the input has no EXTRA_REFRESHABLE_ID; the plugin's name is
     * used only as text in toasts and notifications.
     */
    private val refreshablePlugin: RefreshablePlugin by lazy {
        controller.connector.getSourceById(
            inputData.getInt(
                "EXTRA_REFRESHABLE_ID", -1
            )
        )
    }

    override fun doWork(): Result {
        // The worker's run count is passed in so the task, not WorkManager, decides when retrying
        // stops.
        return RemoveShareTask(
            label,
            controller.labels.labelsTable,
            runAttemptCount,
            refreshablePlugin.name,
            sapiHandler,
            controller.localization,
            controller.displayManager
        ).execute()
    }

    companion object {
        private const val TAG = "LabelRemoveShareWorker"

        @JvmStatic
        fun schedule(context: Context, label: Label, refreshableId: Int) {
            Log.info(TAG) { "Scheduling work" }
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequest.Builder(LabelRemoveShareWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(Data.Builder().putLabel(label).putInt("EXTRA_REFRESHABLE_ID", refreshableId).build())
                    .build()
            )
        }
    }

    class RemoveShareTask(
        private val label: Label,
        private val labelsTable: Table,
        private val attempts: Int,
        private val refreshableTag: String,
        private val sapiHandler: SapiHandler,
        private val localization: MessageLookup,
        private val displayManager: ScreenNavigator
    ) {
        /**
         * Runs one attempt and chooses the worker result. An IOException gives retry and sets the
         * network error flag; any other exception, including one thrown by the toast, gives
         * failure. With runAttemptCount starting at 0, attempts 0 through 4 return retry without
         * notifying. At attempts 5, the sixth run, a retry is turned into failure and reported
         * with the network error text.
         */
        fun execute(): Result {
            var result: Result
            var networkError = false
            try {
                showToast()
                result = sendRequest()
            } catch (e: Exception) {
                if (e is IOException) {
                    result = Result.retry()
                    networkError = true
                } else
                    result = Result.failure()
            }

            val willRetry = (result == Result.retry() && attempts < 5)  // if will retry, don't handle result
            if (!willRetry) {
                if (result == Result.retry())
                    result = Result.failure()
                handleResult(result, networkError)
            }

            return result
        }

        private fun errorMessage(networkError: Boolean): String {
            return if (networkError)
                localization.getMessage("common_network_error")
            else
                localization.getMessage("share_remove_failed_notification_detail_generic_error")
        }

        /**
         * Runs before the request, so the toast appears on every attempt, retries included.
         */
        private fun showToast() {
            displayManager.postToast(localization.getPairMessage("remove_share_label_toast", refreshableTag))
        }

        /**
         * A null response counts as success; only a response object containing an error key fails.
         * The local row is changed only after the server accepts the request.
         */
        private fun sendRequest(): Result {
            val params = JSONObject()
            val data = JSONObject()
            data.put("labelid", java.lang.Long.valueOf(label.guid))
            params.put("data", data)
            val response = sapiHandler.query(
                "label",
                "remove-from-sets",
                null,
                null,
                params,
                "POST"
            )
            return if (response != null && response.has("error")) {
                Result.failure()
            } else {
                updateLocalLabel()
                Result.success()
            }
        }

        private fun showErrorNotification(networkError: Boolean) {
            // The detailed template is filled at the ERROR_DETAIL placeholder with either the
            // network reason or the generic reason.
            val fullMessage = StringUtils.replaceAll(
                localization.getPairMessage("share_remove_label_failed_notification_detailed_message", refreshableTag),
                "\${ERROR_DETAIL}", errorMessage(networkError)
            )
            ErrorNotification.create(
                localization.getPairMessage("notification_action_external_service_remove_label", refreshableTag),
                fullMessage, ErrorNotification.PersistenceType.PERMANENT
            ).show()
        }

        /**
         * On success, a label change message is also posted on the global bus so listeners can
         * react to the removed share.
         */
        private fun handleResult(result: Result, networkError: Boolean) {
            if (result == Result.failure())
                showErrorNotification(networkError)
            else {
                SuccessNotification.show()
                GlobalEventBus.post(ExternalServiceHandler.LabelChangeMessage(true))
            }
        }

        /**
         * Rewrites the label's row by its key, setting set_id to -1 and collaborative to 0. Errors
         * are logged and swallowed, so a failed local write still leaves the task result as
         * success.
         */
        private fun updateLocalLabel() {
            try {
                labelsTable.open()
                val labelRecord = labelsTable.newRecordForKey(label.id)
                labelRecord.setField(labelRecord.getColumnIndex("set_id"), -1L)
                labelRecord.setField(labelRecord.getColumnIndex("collaborative"), 0L)
                labelsTable.update(labelRecord)
            } catch (e: Exception) {
                Log.error(TAG, { "Failed to update local label " + label.name }, e)
            }
        }
    }
}
