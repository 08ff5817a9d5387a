/*
 * Schedules and runs a background job that asks the remote service to make one item the cover of a
 * label, then records that cover locally. enqueueWork packs the item id, the label's fields and a
 * source id into WorkManager input data, and the request waits until a network connection exists.
 * doWork reads those values back lazily, resolves the source through controller, and hands
 * everything to LabelSetCoverWorkerLogic. The logic shows a toast, posts the request through
 * sapiHandler, saves the returned or locally built Cover, and broadcasts an update on the global
 * bus. An IOException gives retry until the attempt count reaches 5; from then on it, like any
 * other error, ends in a permanent error notification.
 */
package com.gallavio.android.work.label

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import app.mediametadata.MediaMetadataUtils

import app.screen.ScreenNavigator

import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.source.LabelsBusMessage
import com.gallavio.client.storage.Table
import com.gallavio.dal.CoverRepository
import com.gallavio.dal.CoverRepositoryImpl
import com.gallavio.json.JsonParserImpl
import com.gallavio.label.model.Cover
import org.json.JSONException
import org.json.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.LogUtils
import com.gallavio.util.StringUtils
import com.gallavio.util.bus.BusMessage

import messages.MessageLookup

import eventbus.GlobalEventBus

import java.io.IOException

class LabelSetCoverWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    companion object {
        private const val LOG_TAG: String = "LabelSetCoverWorker"
        private const val EXTRA_ITEM_ID: String = "EXTRA_ITEM_ID"
        private const val EXTRA_REFRESHABLE_ID: String = "EXTRA_REFRESHABLE_ID"

        /**
         * The label is written field by field through putLabel, because Data holds only
         * primitives, strings and their arrays, not arbitrary objects.
         */
        @JvmStatic
        fun enqueueWork(context: Context, itemId: Long, label: Label, refreshableId: Int) {
            LogUtils.info(LOG_TAG) { "Scheduling work" }
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequest.Builder(LabelSetCoverWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong(EXTRA_ITEM_ID, itemId)
                            .putLabel(label)
                            .putInt(EXTRA_REFRESHABLE_ID, refreshableId)
                            .build()
                    )
                    .build()
            )
        }
    }

    /**
     * The rebuilt label's cover carries only coverItemId; any other cover fields are not kept in
     * the input data.
     */
    private val label by lazy {
        inputData.getLabel()
    }

    private val itemId by lazy {
        inputData.getLong(EXTRA_ITEM_ID, -1L)
    }

    /**
     * Lazy, so the single source lookup is shared by both uses in doWork, for metadataTable and
     * name; the id is -1 if the input lacks it.
     */
    private val refreshablePlugin by lazy {
        val refreshableId = inputData.getInt(EXTRA_REFRESHABLE_ID, -1)
        controller.connector.getSourceById(refreshableId)
    }

    override fun doWork(): ListenableWorker.Result {
        return LabelSetCoverWorkerLogic(
            label,
            itemId,
            controller.labels,
            refreshablePlugin.metadataTable,
            runAttemptCount,
            sapiHandler,
            refreshablePlugin.name,
            CoverRepositoryImpl.getInstance(),
            controller.localization,
            controller.displayManager
        ).run()
    }

    /**
     * All collaborators arrive through the constructor, so this class never reads controller or
     * WorkManager state itself.
     */
    class LabelSetCoverWorkerLogic(
        private val label: Label,
        private val itemId: Long,
        private val labels: Labels,
        private val metadataTable: Table,
        private val attemptCount: Int,
        private val sapiHandler: SapiHandler,
        private val refreshableTag: String,
        private val coverRepository: CoverRepository,
        private val localization: MessageLookup,
        private val displayManager: ScreenNavigator
    ) {

        private val labelsTable by lazy { labels.labelsTable }

        /**
         * The text chosen here fills the ${ERROR_DETAIL} placeholder in showChangeCoverError.
         */
        private fun getAddToLabelErrorDetail(isNetwork: Boolean): String {
            return if (isNetwork) {
                localization.getMessage("add_to_label_failed_notification_detail_network_error")
            } else {
                localization.getMessage("add_to_label_failed_notification_detail_generic_error")
            }
        }

        /**
         * A server "cover" object wins; otherwise a Cover holding only the item id is saved. If
         * the parser returns null, the !! throws, and run reports that as a non-network failure.
         */
        private fun updateLocalCover(data: JSONObject?, labelId: Long, coverItemId: Long) {
            val cover: Cover = if (data != null && data.has("cover")) {
                val coverJson = data.optJSONObject("cover")
                LogUtils.debug(LOG_TAG) { "Updating local label cover with remote info: $coverJson" }
                JsonParserImpl.createDefault().fromJson(coverJson.toString(), Cover::class.java)!!
            } else {
                LogUtils.debug(LOG_TAG) { "Updating local label cover with local label id" }
                Cover().apply {
                    this.coverItemId = coverItemId
                }
            }
            coverRepository.saveCover(labelId, cover)
            // Keyed by label.id, so listeners can refresh this one label.
            GlobalEventBus.sendMessage(LabelsBusMessage(label.id, BusMessage.Action.UPDATED))
        }

        /**
         * Face labels get their own message; other labels get a message paired with
         * refreshableTag. In both cases ${LABEL_NAME} becomes the label's name.
         */
        private fun showCoverChangeToast() {
            // Add a message stating that a cover change has been initiated.
            val message = if (label.isFace) {
                localization.getMessage("coverchange_face_toast")
            } else {
                localization.getPairMessage("coverchange_label_toast", refreshableTag)
            }
            // Replace the placeholders and show the toast
            val messageLabel = StringUtils.replacePlaceholder(
                message,
                "\${LABEL_NAME}",
                label.name
            )
            displayManager.postToast(messageLabel)
        }

        /**
         * The details template gets two substitutions in order, first ${LABEL_NAME}, then
         * ${ERROR_DETAIL}, and the notification is created as PERMANENT.
         */
        private fun showChangeCoverError(isNetwork: Boolean) {
            // Add a notification
            val notificationTitle =
                localization.getPairMessage("notification_action_changecover_label", refreshableTag)
            val title = StringUtils.replacePlaceholder(
                localization.getPairMessage(
                    "changecover_label_failed_notification_details",
                    refreshableTag
                ),
                "\${LABEL_NAME}",
                label.name
            )
            val errorDetail = getAddToLabelErrorDetail(isNetwork)
            val notificationDetails = StringUtils.replacePlaceholder(
                title,
                "\${ERROR_DETAIL}",
                errorDetail
            )

            val notification = ErrorNotification.create(
                notificationTitle, notificationDetails, ErrorNotification.PersistenceType.PERMANENT
            )
            notification.show()
        }

        /**
         * Result values compare by equality, so the first branch matches the plain failure that
         * run passes in; the other value run passes in, success, shows the success notification.
         */
        private fun handleResult(result: ListenableWorker.Result, isNetwork: Boolean) {
            when (result) {
                ListenableWorker.Result.failure() -> {
                    showChangeCoverError(isNetwork)
                }

                else -> {
                    // Show a success notification
                    SuccessNotification.show()
                }
            }
        }

        /**
         * Both ids are sent as guids looked up in their own tables. The item guid is also parsed
         * with toLong for the local cover, so a non-numeric guid throws and becomes a non-network
         * failure in run.
         */
        @Throws(JSONException::class, IOException::class)
        private fun uploadCover(): ListenableWorker.Result {
            val payload = JSONObject()

            val data = JSONObject()

            val itemCoverGuidString = MediaMetadataUtils.getGuidById(itemId, metadataTable)
            val coverItemId = itemCoverGuidString.toLong()
            data.put("labelid", MediaMetadataUtils.getGuidById(label.id, labelsTable))
            data.put("coverid", itemCoverGuidString)
            payload.put("data", data)

            /**
             * Execute the request
             */
            val result = sapiHandler.query(
                "label",
                "set-cover",
                null,
                null,
                payload,
                "POST"
            )

            // Only an explicit "error" key fails. A null response counts as success and, through
            // updateLocalCover(null, ...), saves the local item id as the cover.
            if (result != null && result.has("error")) {
                return ListenableWorker.Result.failure()
            }

            updateLocalCover(result?.optJSONObject("data"), label.id, coverItemId)
            return ListenableWorker.Result.success()
        }


        /**
         * The toast is shown before every attempt, retries included. IOException is the only
         * exception marked as a network error and retried; every other exception is an immediate
         * failure.
         */
        fun run(): ListenableWorker.Result {
            var responseResult: ListenableWorker.Result
            var isNetwork = false
            try {
                showCoverChangeToast()
                responseResult = uploadCover()
            } catch (e: Exception) {
                responseResult = when (e) {
                    is IOException -> {
                        isNetwork = true
                        ListenableWorker.Result.retry()
                    }

                    else -> ListenableWorker.Result.failure()
                }
            }

            // runAttemptCount starts at 0, so attempts 0 through 4 may return retry silently. At
            // attempt 5, a retry is turned into failure, and the error notification shows the
            // network detail.
            if (ListenableWorker.Result.retry() == responseResult && attemptCount < 5) {
                return responseResult
            }
            if (ListenableWorker.Result.retry() == responseResult) {
                responseResult = ListenableWorker.Result.failure()
            }

            // Notifications appear only for a final outcome; a returned retry skips them.
            handleResult(responseResult, isNetwork)
            return responseResult
        }
    }
}
