/*
 * Renames a label on the server in a one-off background job that requires a network connection,
 * then applies the same name locally. schedule stores the label and a refreshable-source id in the
 * work input. doWork decodes them lazily and passes them, with the labels store and controller
 * services, to RenameTask. The task shows a toast, looks up the label's guid in the labels table
 * and posts the new name. If the server accepts, it renames the local label and broadcasts an
 * update message. I/O failures become retries until the attempt limit, after which an error
 * notification names the label and the reason.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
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
import com.gallavio.client.source.LabelsBusMessage
import org.json.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Log
import com.gallavio.util.StringUtils
import com.gallavio.util.bus.BusMessage
import messages.MessageLookup
import eventbus.GlobalEventBus
import java.io.IOException

class LabelRenameWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    /**
     * Read from the work input on first use. Its name is the name to apply, sent to the server and
     * then written locally.
     */
    private val label: Label by lazy { inputData.getLabel() }

    /**
     * Falls back to -1 when the input lacks the id; the plugin's name only appears in user-facing
     * text.
     */
    private val refreshablePlugin: RefreshablePlugin by lazy {
        controller.connector.getSourceById(
            inputData.getInt(
                "EXTRA_REFRESHABLE_ID", -1
            )
        )
    }

    override fun doWork(): Result {
        // runAttemptCount is handed over so the task itself decides when a retry must become a
        // failure.
        return RenameTask(
            label,
            labels = controller.labels,
            attempts = runAttemptCount,
            sapiHandler = sapiHandler,
            refreshableTag = refreshablePlugin.name,
            localization = controller.localization,
            displayManager = controller.displayManager
        ).execute()
    }

    companion object {
        private const val TAG = "LabelRenameWorker"

        @JvmStatic
        fun schedule(context: Context, label: Label, refreshableId: Int) {
            Log.info(TAG) { "Scheduling work" }
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequest.Builder(LabelRenameWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(Data.Builder().putLabel(label).putInt("EXTRA_REFRESHABLE_ID", refreshableId).build())
                    .build()
            )
        }
    }

    class RenameTask(
        private val label: Label,
        private val labels: Labels,
        private val attempts: Int,
        private val sapiHandler: SapiHandler,
        private val refreshableTag: String,
        private val localization: MessageLookup,
        private val displayManager: ScreenNavigator
    ) {
        /**
         * Uses the same attempt policy as the removal task. An IOException gives retry flagged as
         * a network error, and any other exception gives failure. While attempts is under 5, a
         * retry returns silently. At attempts 5, the sixth run, a further timeout becomes failure
         * and shows the error notification with the network detail text.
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
                localization.getMessage("add_to_label_failed_notification_detail_network_error")
            else
                localization.getMessage("add_to_label_failed_notification_detail_generic_error")
        }

        /**
         * Called only after the server accepted the rename; the bus message tells observers that
         * the label with this id was updated.
         */
        private fun saveLocally() {
            labels.renameLabel(label.id, label.name)
            GlobalEventBus.post(LabelsBusMessage(label.id, BusMessage.Action.UPDATED))
        }

        private fun showToast() {
            // Face-origin labels pass the origin as an extra argument to the message lookup, while
            // every other origin uses the plain key. The LABEL_NAME placeholder is then filled
            // with the new name.
            val builder = when (label.origin) {
                Labels.Origin.FACE.toString() -> localization.getMessageWithFallback("rename_label_toast", refreshableTag, label.origin)
                else -> localization.getMessageWithFallback("rename_label_toast", refreshableTag)
            }
            val message: String = StringUtils.replaceAll(builder, "\${LABEL_NAME}", label.name)
            displayManager.postToast(message)
        }

        private fun sendRequest(): Result {
            val params = JSONObject()
            val data = JSONObject()
            // The server id is looked up in the labels table by local id instead of being taken
            // from label.guid.
            val objectId = MediaMetadataUtils.getGuidById(label.id, labels.labelsTable)
            data.put("labelid", objectId)
            data.put("name", label.name)
            params.put("data", data)
            val response = sapiHandler.query(
                "label",
                "save",
                null,
                null,
                params,
                "POST"
            )
            // A null response counts as success; only a response carrying an error key fails, and
            // then nothing is saved locally.
            return if (response != null && response.has("error")) {
                Result.failure()
            } else {
                saveLocally()
                Result.success()
            }
        }

        private fun showErrorNotification(networkError: Boolean) {
            // The template is filled in two passes: first the label name at LABEL_NAME, then the
            // network or generic reason at ERROR_DETAIL.
            val fullMessage = StringUtils.replaceAll(
                localization.getPairMessage("rename_label_failed_notification_details", refreshableTag),
                "\${LABEL_NAME}", label.name
            )

            val detailedMessage = StringUtils.replaceAll(
                fullMessage,
                "\${ERROR_DETAIL}", errorMessage(networkError)
            )

            ErrorNotification.create(
                localization.getPairMessage("notification_action_rename_label", refreshableTag),
                detailedMessage, ErrorNotification.PersistenceType.PERMANENT
            ).show()
        }

        /**
         * Success only shows the generic success notification, because saveLocally already posted
         * the update message.
         */
        private fun handleResult(result: Result, networkError: Boolean) {
            if (result == Result.failure())
                showErrorNotification(networkError)
            else {
                SuccessNotification.show()
            }
        }
    }

}
