/*
 * Runs a background job that adds media items to a label on the server and mirrors the change in
 * local storage. enqueueWork packs the item ids, the label and a source id into the work's input
 * data and requires a network connection. doWork rebuilds those values lazily and hands them, with
 * the controller's tables, handler and localization, to LabelAddItemsWorkerLogic. execute takes
 * one of two paths: a label without a guid is created through label/save and then inserted locally
 * with its memberships, while a label with a guid gets its items through label/add-item and then
 * local memberships. An IOException asks for a retry, and a notification is shown only once the
 * outcome is final.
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
import app.screen.ScreenNavigator
import app.sync.refresh.RefreshablePlugin
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.Table
import com.gallavio.client.storage.Table.TableOperation
import com.gallavio.client.storage.StorageRecord
import org.json.JSONArray
import org.json.JSONObject
import com.gallavio.sapisync.SapiUtil
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Log
import com.gallavio.util.StringUtils
import messages.MessageLookup
import java.io.IOException
import java.util.Vector

/**
 * WorkManager worker to add items to a label. If the label is new, it will also create that label remotely and, once
 * the remote operation succeeds, a new local label with the same guid will be created
 */
class LabelAddItemsWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    /**
     * Read lazily, so the label is rebuilt from input data only when doWork first needs it.
     */
    private val label: Label by lazy { inputData.getLabel() }
    /**
     * A missing long array gives an empty vector rather than null, so the logic always gets a list
     * to iterate.
     */
    private val itemsIds: Vector<Long> by lazy {
        val result = Vector<Long>()
        inputData.getLongArray(EXTRA_ITEMS_IDS)?.apply { result.addAll(toList()) }
        result
    }
    /**
     * The source is looked up by the id stored at enqueue time; -1 is passed when the key is
     * absent from the input data.
     */
    private val refreshablePlugin: RefreshablePlugin by lazy {
        controller.connector.getSourceById(inputData.getInt(EXTRA_REFRESHABLE_ID, -1))
    }

    /**
     * runAttemptCount is passed through so the logic can tell when retries are used up and turn a
     * retry into a reported failure.
     */
    override fun doWork(): Result {
        return LabelAddItemsWorkerLogic(
            label,
            itemsIds,
            controller.labels,
            refreshablePlugin.metadataTable,
            runAttemptCount,
            sapiHandler,
            refreshablePlugin.name,
            refreshablePlugin.labelType,
            controller.localization,
            controller.displayManager
        ).execute()
    }

    /**
     * Holds the job's logic apart from the Worker, taking every collaborator as a constructor
     * argument so it has no access to the controller.
     */
    class LabelAddItemsWorkerLogic(private val label: Label,
                                   private val itemsIds: Vector<Long>,
                                   private val labels: Labels,
                                   private val metadataTable: Table,
                                   private val runAttemptCount: Int,
                                   private val sapiHandler: SapiHandler,
                                   private val refreshableTag: String,
                                   private val refreshableLabelType: String,
                                   private val localization: MessageLookup,
                                   private val displayManager: ScreenNavigator) {

        /**
         * Evaluated once, on first use in execute. createLabelRemotely later sets label.guid, but
         * this stays true, so notifyResult still picks the new-label messages.
         */
        private val isNewLabel: Boolean by lazy {
            label.guid == null
        }

        private val labelsTable: Table by lazy {
            labels.labelsTable
        }

        private val labelsMembershipTable: Table by lazy {
            labels.labelItemsTable
        }

        /**
         * Queues one insert per item whose guid resolves and writes them in a single batch. Items
         * without a guid are skipped with a warning. Exceptions are logged and swallowed, so a
         * local failure never changes the Result.
         */
        private fun addItemsToLocalLabel() {
            Log.debug(TAG) { "Adding items to local label: $label" }
            val operations = Vector<TableOperation>()
            try {
                labelsMembershipTable.open()
                for (id: Long in itemsIds) {
                    val guid = MediaMetadataUtils.getGuidById(id, metadataTable)
                    if (guid != null) {
                        addMembership(guid, label.id, labelsMembershipTable, operations)
                    } else {
                        Log.warning(TAG) {
                            "Cannot add item to label membership table since the guid is null"
                        }
                    }
                }
                // Runs even when every guid was missing and the list is empty.
                labelsMembershipTable.executeBatchOperations(operations)
            } catch (e: Exception) {
                Log.error(TAG, { "Failed to update labelsTable membership" }, e)
            }
        }

        /**
         * Creates the label on the server and, on success, inserts the matching local row and its
         * memberships.
         */
        private fun createLabelRemotely(): Result {
            Log.debug(TAG) { "Adding items to a new label" }
            // {"data":{"name": "<group-name>", "items": ["<guid>", "<guid>", ...]}}
            val requestData = JSONObject()
            val requestDataData = JSONObject()
            requestDataData.put("name", label.name)
            val items = JSONArray()
            for (guid in MediaMetadataUtils.getGuidsByIdVector(itemsIds, metadataTable)) {
                items.put(guid)
            }
            requestDataData.put("items", items)
            requestData.put("data", requestDataData)

            // 'label/save' => new label. The response contains the new label id and the cover image id:
            // {"data":{"labelid": "<labelGuid>","coverid": <coverId>}}
            val responseObject =  sapiHandler.send("label", "save", null, null, requestData, "POST")
            // A missing response or one without "data" fails the work at once, with no retry.
            if (responseObject == null || !responseObject.has("data")) {
                // Data is mandatory
                return Result.failure()
            }
            val responseData = responseObject.getJSONObject("data")
            // org.json getString and getLong throw when the key is missing; execute's generic
            // catch turns that into failure.
            val labelGuid = responseData.getString("labelid")
            val coverId = responseData.getLong("coverid")
            return if (labelGuid != null) {
                label.guid = labelGuid
                // A cover id of 0 leaves the label's existing coverId unchanged.
                if (coverId != 0L) {
                    label.coverId = coverId
                }
                // If a local row with this guid already exists, nothing is written locally and
                // success is still returned.
                if (!isLabelPersisted(label)) {
                    // Order matters: addNewLocalLabel stores the inserted key in label.id, which
                    // the membership rows and the item-count update both use.
                    addNewLocalLabel()
                    addItemsToLocalLabel()
                    notifyLabelsChanged()
                }
                Result.success()
            } else {
                Result.failure()
            }
        }

        /**
         * Adds items to an existing label on the server, then adds the same memberships locally
         * through onSuccess.
         */
        private fun addItemsRemotely(): Result {
            // {"data": {"labelid": "<id>", "items": ["<id>", "<id>", ...]}}
            val requestData = JSONObject()
            val requestDataData = JSONObject()
            requestDataData.put("labelid", label.guid)
            val items = JSONArray()
            val guids: List<String> = MediaMetadataUtils.getGuidsByIdVector(itemsIds, metadataTable)
            for (guid: String in guids) {
                items.put(guid)
            }
            requestDataData.put("items", items)
            requestData.put("data", requestDataData)

            val responseObject =  sapiHandler.send("label", "add-item", null, null, requestData, "POST")
            // Only a response containing "error" counts as a failure; a null response or one
            // without "error" goes to onSuccess.
            return if (responseObject != null && responseObject.has("error")) {
                val error: SapiUtil = SapiUtil.fromResponse(responseObject)
                // Thrown rather than returned, so execute can show a toast before failing.
                if (error.code == "LAB-1017") {
                    // The label is not collaborative: fail the work and warn the user
                    throw LabelNotCollaborativeException()
                } else if (error.code == "LAB-1008") {
                    Log.debug(TAG) {
                        "Ignoring 'Cannot modify label' error, assuming this is a geolocalized label"
                    }
                    // The item is still added to the local label and the count updated, as on a
                    // normal success.
                    onSuccess()
                } else {
                    // Any other error code fails without retry.
                    Result.failure()
                }
            } else {
                onSuccess()
            }
        }

        /**
         * Inserts the label row with the server guid, origin defaulting to Labels.Origin.DEFAULT
         * and the source's label type. The new key is stored in label.id. On an exception the
         * error is logged and label.id keeps its earlier value.
         */
        private fun addNewLocalLabel() {
            Log.info(TAG) { "Adding new local label" }
            try {
                labelsTable.open()
                val labelRecord = labelsTable.newRecord()
                labelRecord.setString(labelRecord.columnIndex("name"), label.name)
                labelRecord.setString(labelRecord.columnIndex("guid"), label.guid)
                labelRecord.setLong(labelRecord.columnIndex("set_id"), -1)
                labelRecord.setLong(labelRecord.columnIndex("cover_id"), label.coverId)
                if (label.origin != null) {
                    labelRecord.setString(
                        labelRecord.columnIndex("origin"), label.origin
                    )
                } else {
                    labelRecord.setString(
                        labelRecord.columnIndex("origin"), Labels.Origin.DEFAULT.toString()
                    )
                }
                labelRecord.setLong(labelRecord.columnIndex("dirty"), 0)
                labelRecord.setLong(labelRecord.columnIndex("synchronized"), 0)
                labelRecord.setLong(labelRecord.columnIndex("deleted"), 0)
                labelRecord.setLong(labelRecord.columnIndex("suggested"), 0)
                labelRecord.setString(
                    labelRecord.columnIndex("type"), refreshableLabelType
                )
                labelsTable.insert(labelRecord)
                // A key that is not a Long throws here and is caught below, leaving label.id
                // unchanged.
                label.id = labelRecord.key as Long
            } catch (e: Exception) {
                Log.error(TAG, { "Failed add new label" }, e)
            }
        }

        /**
         * Only builds the record and appends an operation; nothing reaches the table until
         * executeBatchOperations runs.
         */
        private fun addMembership(
            guid: String,
            labelId: Long,
            labelsMembershipTable: Table,
            operations: Vector<TableOperation>
        ) {
            Log.info(TAG) { "Creating new membership operation: $guid,$labelId" }
            val record: StorageRecord = labelsMembershipTable.newRecord()
            val labelIdIndex = record.columnIndex("label_id")
            record.setLong(labelIdIndex, labelId)
            val itemGuidIndex = record.columnIndex("item_guid")
            record.setString(itemGuidIndex, guid)
            operations.add(labelsMembershipTable.TableOperation(0, record))
        }

        /**
         * A null or empty guid returns false without querying the table.
         */
        private fun isLabelPersisted(label: Label): Boolean {
            return StringUtils.isNotEmpty(label.guid) &&
                    MediaMetadataUtils.findFirstItem(
                        "guid",
                        label.guid,
                        labelsTable
                    ) != null
        }

        /**
         * Picks the network text only for failures that came from an IOException.
         */
        private fun getErrorDetail(networkError: Boolean): String {
            return if (networkError) {
                localization.getLanguage("add_to_label_failed_notification_detail_network_error")
            } else {
                localization.getLanguage("add_to_label_failed_notification_detail_generic_error")
            }
        }

        /**
         * Fills the source-specific template: first ${LABEL_NAME} with the label name, then
         * ${ERROR_DETAIL}. The backslash keeps Kotlin from treating these as string templates.
         */
        private fun showAddItemsFailure(networkError: Boolean) {
            val errorDetail =
                StringUtils.replaceAll(
                    StringUtils.replaceAll(
                        localization.getPairMessage("add_to_label_failed_notification_details", refreshableTag),
                        "\${LABEL_NAME}", label.name
                    ),
                    "\${ERROR_DETAIL}", getErrorDetail(networkError)
                )
            ErrorNotification.create(
                localization.getPairMessage("notification_action_add_to_label", refreshableTag),
                errorDetail,
                ErrorNotification.PersistenceType.PERMANENT
            ).show()
        }

        /**
         * Same as showAddItemsFailure, but the template only has the ${ERROR_DETAIL} placeholder.
         */
        private fun showNewLabelFailure(networkError: Boolean) {
            val errorDetail =
                StringUtils.replaceAll(
                    localization.getPairMessage("new_label_failed_notification_details", refreshableTag),
                    "\${ERROR_DETAIL}", getErrorDetail(networkError)
                )
            ErrorNotification.create(
                localization.getPairMessage("notification_action_new_label", refreshableTag),
                errorDetail,
                ErrorNotification.PersistenceType.PERMANENT
            ).show()
        }

        /**
         * Relies on Result equality; the failures built here carry no output data, so they compare
         * equal to Result.failure(). Any other result reaching here is success, since execute
         * turns retries into failures first.
         */
        private fun notifyResult(result: Result, networkError: Boolean) {
            if (result == Result.failure()) {
                if (isNewLabel) {
                    showNewLabelFailure(networkError)
                } else {
                    showAddItemsFailure(networkError)
                }
            }
            else {
                SuccessNotification.show()
            }
        }

        /**
         * Shared success path: the local memberships are written before the count is refreshed, so
         * the count includes them.
         */
        private fun onSuccess() : Result {
            addItemsToLocalLabel()
            notifyLabelsChanged()
            return Result.success()
        }

        /**
         * Recomputes the item count for label.id, which must already hold the local row key.
         */
        private fun notifyLabelsChanged() {
            labels.updateLabelItemCount(label.id)
        }

        /** @return Result.success() if the job succeeds, Result.failure() in case of failure or when the number of
         * retries reached MAX_RETRIES, and Result.retry() when the job should be retried
         */
        fun execute(): Result {
            // Set only by the IOException branch, so the failure text can say it was a network
            // problem.
            var networkError = false
            var result: Result = try {
                if (isNewLabel) {
                    createLabelRemotely()
                } else {
                    addItemsRemotely()
                }
            } catch (e: LabelNotCollaborativeException) {
                val errorMessage = localization.getIndexedMessage(
                    "add_to_label_error_not_collaborative", label.labelType, itemsIds.size
                )
                displayManager.postToast(errorMessage)
                Result.failure()
            } catch (e: IOException) {
                networkError = true
                Result.retry()
            } catch (e: Exception) {
                Result.failure()
            }
            // Notify unless the work will be retried; exhausted retries are reported as a failure
            if (result != Result.retry() || runAttemptCount >= MAX_RETRIES) {
                // Example: runAttemptCount starts at 0, so attempts 0 to 4 that hit an IOException
                // return retry silently. On attempt 5 the retry becomes failure and the
                // network-error notification is shown.
                if (result == Result.retry()) {
                    result = Result.failure()
                }
                notifyResult(result, networkError)
            }
            // After the conversion WorkManager receives failure and stops rescheduling.
            return result
        }

        /**
         * Used only as a signal from addItemsRemotely to execute; it carries no data.
         */
        private class LabelNotCollaborativeException: Exception()
    }

    companion object {

        private const val TAG = "LabelAddItemsWorker"

        /**
         * Keys shared by enqueueWork and the worker's lazy readers; both sides must use the same
         * strings.
         */
        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"

        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

        /** Max. attempts after which the work is reported as failed */
        private const val MAX_RETRIES = 5

        /**
         * Each call enqueues a separate one-time request with no unique name, so repeated calls
         * run as independent jobs.
         */
        @JvmStatic
        fun enqueueWork(context: Context, itemsIds: List<Long>, label: Label, refreshableId: Int) {
            Log.info(TAG) { "Scheduling work" }
            val workManager = WorkManager.getInstance(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The label goes in through putLabel and is read back by getLabel in the worker's lazy
            // label property.
            val inputData = Data.Builder()
                .putLongArray(EXTRA_ITEMS_IDS, itemsIds.toLongArray())
                .putLabel(label)
                .putInt(EXTRA_REFRESHABLE_ID, refreshableId)
                .build()
            val work = OneTimeWorkRequest.Builder(LabelAddItemsWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()
            workManager.enqueue(work)
        }
    }
}
