/*
 * Removes a set of items from a label on the server, then updates the local membership rows and
 * item count, and tells the user the outcome. enqueue stores the item guids, the label and a
 * refreshable source id in the request's input data. The worker reads these back lazily and
 * resolves the source, whose name appears in the notification texts. The logic calls
 * removeLabelItems and applies the local changes only on success. An IOException causes retries
 * until the fifth attempt; after that, or on any other failure, a permanent error notification is
 * shown.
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
import app.sync.refresh.RefreshablePlugin
import messages.MessageLookup
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.FilterCriteria
import com.gallavio.client.storage.Table
import com.gallavio.sapisync.sapi.LabelSapiManager
import com.gallavio.sapisync.sapi.SapiClient
import com.gallavio.util.Log
import com.gallavio.util.StringUtils
import functional.Supplier
import java.io.IOException
import java.util.ArrayList
import java.util.Vector

class LabelRemoveItemsWorker(
    context: Context,
    workerParams: WorkerParameters
): BasicNetworkWorker(context, workerParams) {

    private val label: Label by lazy { inputData.getLabel() }
    /**
     * A missing array gives an empty vector, and null entries are dropped.
     */
    private val itemsGuids: Vector<String> by lazy {
        val guids = Vector<String>()
        val extraGuids = inputData.getStringArray("EXTRA_ITEMS_GUIDS")
        if (extraGuids != null) {
            guids.addAll(extraGuids.filterNotNull())
        }
        guids
    }
    private val refreshablePlugin: RefreshablePlugin by lazy {
        // Defaults to -1 when enqueue did not store an id.
        val id = inputData.getInt("EXTRA_REFRESHABLE_ID", -1)
        controller.connector.getSourceById(id)
    }

    override fun doWork(): Result {
        // A fresh LabelSapiManager is created for each run. The source's name is read here, before
        // any request is sent.
        return LabelRemoveItemsWorkerLogic(
            label = label,
            itemsGuids = itemsGuids,
            labels = controller.labels,
            attempt = runAttemptCount,
            labelSapiManager = LabelSapiManager.create(),
            refreshableTag = refreshablePlugin.name,
            localization = controller.localization
        ).execute()
    }

    companion object {

        @JvmStatic
        fun enqueue(context: Context, itemsGuids: List<String>, label: Label, refreshableId: Int) {
            Log.info("LabelRemoveItemsWorker", RemoveSchedulingMessage)
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequest.Builder(LabelRemoveItemsWorker::class.java)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setInputData(Data.Builder()
                            .putStringArray("EXTRA_ITEMS_GUIDS", itemsGuids.toTypedArray())
                            .putLabel(label)
                            .putInt("EXTRA_REFRESHABLE_ID", refreshableId)
                            .build()
                        )
                        .build()
                )
        }

        private object RemoveSchedulingMessage: Supplier<String> {
            override fun get(): String { return "Scheduling work" }
        }
    }

    class LabelRemoveItemsWorkerLogic(
        private val label: Label,
        private val itemsGuids: Vector<String>,
        private val labels: Labels,
        private val attempt: Int,
        private val labelSapiManager: SapiClient,
        private val refreshableTag: String,
        private val localization: MessageLookup
    ) {
        private object RemoveMembershipFailureMessage: Supplier<String> {
            override fun get(): String { return "Failed to remove labels membership" }
        }

        private val membershipTable: Table by lazy { labels.labelItemsTable }

        fun execute(): Result {
            // Records whether the result came from an IOException, so showFailure can pick the
            // network detail text over the generic one.
            var networkError = false

            var result = try {
                removeRemote()
            } catch (e: Exception) {
                networkError = false
                if (e is IOException) {
                    networkError = true
                    Result.retry()
                } else {
                    Result.failure()
                }
            }

            // Once no further retry is allowed, a pending retry becomes a failure and the user is notified
            if (Result.retry() != result || attempt >= 5) {
                // The network detail therefore appears only on the last attempt. For example, an
                // IOException on attempt 3 returns retry with no notification, while on attempt 5
                // it becomes failure with networkError true. Other exceptions, or an error
                // response, fail at once with the generic detail.
                val existingError = Result.retry() == result
                if (existingError) {
                    result = Result.failure()
                }
                notifyOutcome(result, networkError)
            }

            return result
        }

        /**
         * A null response and a response without an "error" key both apply the local changes. An
         * exception from updateItemCount is not caught here, so execute classifies it like a
         * request error.
         */
        private fun removeRemote(): Result {
            val response = labelSapiManager.removeLabelItems(
                label.guid,
                ArrayList(itemsGuids)
            )
            return when {
                response == null -> Result.success().also {
                    removeMemberships(itemsGuids)
                    updateItemCount()
                }
                response.has("error") -> Result.failure()
                else -> Result.success().also {
                    removeMemberships(itemsGuids)
                    updateItemCount()
                }
            }
        }

        /**
         * Each non-empty guid deletes the rows matching both that guid and this label's id. An
         * exception stops the remaining guids and is only logged, so the result stays success.
         */
        private fun removeMemberships(itemsGuids: Vector<String>) {
            try {
                membershipTable.open()
                for (i in itemsGuids) {
                    if (StringUtils.isNotNullNorEmpty(i)) {
                        // Remove the membership for the media
                        val filter = FilterCriteria()
                        val col1 = membershipTable.getColumnIndex("item_guid")
                        filter.addCondition(col1, true, 0, i)
                        val col2 = membershipTable.getColumnIndex("label_id")
                        filter.addCondition(col2, true, 0, label.id)
                        membershipTable.deleteMatching(filter)
                    }
                }
            } catch (e: Exception) {
                Log.error("LabelRemoveItemsWorker", RemoveMembershipFailureMessage, e)
            }
        }

        private fun updateItemCount() {
            labels.updateLabelItemCount(label.id)
        }

        /**
         * execute only passes success or failure, so anything that is not failure means success.
         */
        private fun notifyOutcome(result: Result, networkError: Boolean) {
            if (Result.failure() == result) {
                showFailure(networkError)
            } else {
                SuccessNotification.show()
            }
        }

        private fun showFailure(networkError: Boolean) {
            // The localized template is looked up with the source name, and its ${ERROR_DETAIL}
            // placeholder is filled with the detail text.
            val message = StringUtils.replaceAll(
                localization.getPairMessage("remove_from_label_failed_notification_details", refreshableTag),
                "\${ERROR_DETAIL}",
                detailMessage(networkError)
            )
            // PERMANENT persistence is requested for this error notification.
            ErrorNotification.create(
                localization.getPairMessage("notification_action_remove_from_label", refreshableTag),
                message,
                ErrorNotification.PersistenceType.PERMANENT
            ).show()
        }

        private fun detailMessage(networkError: Boolean): String {
            return if (networkError) {
                localization.getLanguage("add_to_label_failed_notification_detail_network_error")
            } else {
                localization.getLanguage("add_to_label_failed_notification_detail_generic_error")
            }
        }

    }

}
