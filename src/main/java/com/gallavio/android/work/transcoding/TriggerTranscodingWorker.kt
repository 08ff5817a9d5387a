/*
 * Asks the server to start transcoding one video item and records the item as pending. schedule
 * enqueues a one-time job that needs a connected network and carries the item id and source id as
 * input data. doWork reads these lazily, takes the metadata table from the resolved source, and
 * passes it with the inherited sapiHandler to TranscodingRequest. execute builds the JSON body,
 * posts it and maps the outcome to a WorkManager result. An IOException leads to retry, an error
 * field or any other throwable leads to failure, and otherwise status "P" is saved for the item's
 * guid.
 */
package com.gallavio.android.work.transcoding

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.mediametadata.MediaMetadataUtils
import app.mediametadata.TranscodingRelation
import app.sync.refresh.RefreshablePlugin
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.storage.Table
import org.json.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Log
import java.io.IOException

class TriggerTranscodingWorker(context: Context, workerParams: WorkerParameters) : BasicNetworkWorker(context, workerParams) {

    /**
     * Defaults to -1 when the input lacks the key, and that value is passed unchanged to the guid
     * lookup.
     */
    private val itemId: Long by lazy { inputData.getLong(EXTRA_ITEM_ID, -1L) }
    private val refreshablePlugin: RefreshablePlugin by lazy {
        // Defaults to -1 when the input lacks the key.
        val refreshableId: Int = inputData.getInt(EXTRA_REFRESHABLE_ID, -1)
        controller.connector.getSourceById(refreshableId)
    }

    override fun doWork(): Result {
        return TranscodingRequest(
                itemId,
                refreshablePlugin.metadataTable,
                sapiHandler,
                TranscodingRelation()
        ).execute()
    }


    /**
     * Takes all of its collaborators as constructor arguments, so execute depends on nothing from
     * the worker itself.
     */
    class TranscodingRequest(private val itemId: Long,
                             private val metadataTable: Table,
                             private val sapiHandler: SapiHandler,
                             private val transcodingRelation: TranscodingRelation) {

        fun execute(): Result {
            return try {
                Log.debug(TAG) { "Requesting video transcoding for item: $itemId" }
                val jrequest = JSONObject()
                val data = JSONObject()
                jrequest.put("data", data)
                // The request body has the shape {"data":{"id":<guid>}}.
                data.put("id", MediaMetadataUtils.getGuidById(itemId, metadataTable))

                //
                // Trigger the transcoding
                //
                val jresponse: JSONObject? = sapiHandler.sendRequest("media/video", "transcode", null, null, jrequest, "POST")

                // A null response counts as success here just like a response without an "error"
                // field. The success branch looks up the guid a second time before storing it.
                if (jresponse != null && jresponse.has("error")) {
                    val error = jresponse.opt("error")
                    Log.error(TAG) { "Failed to trigger transcoding: $error" }
                    Result.failure()
                } else {
                    //
                    // Store transcoding status
                    //
                    transcodingRelation.saveTranscoding(MediaMetadataUtils.getGuidById(itemId, metadataTable), "P")
                    Log.debug(TAG) { "Transcoding request succeeded" }
                    Result.success()
                }
            } catch (e: IOException) {
                Log.errorWithException(TAG, { "Failed to trigger transcoding, going to retry" }, e)
                // No backoff criteria are set in schedule, so WorkManager's default backoff
                // applies to this retry.
                Result.retry()
            } catch (e: Throwable) {
                Log.errorWithException(TAG, { "Failed to trigger transcoding" }, e)
                Result.failure()
            }
        }
    }

    companion object {
        private const val TAG = "TriggerTranscodingWorker"
        private const val EXTRA_ITEM_ID = "EXTRA_ITEM_ID"
        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

        @JvmStatic
        fun schedule(context: Context, itemId: Long, refreshableId: Int) {
            Log.info(TAG) { "Scheduling work" }
            // Plain enqueue rather than unique work, so calling schedule twice for the same item
            // runs two separate requests.
            WorkManager.getInstance(context).enqueue(
                    OneTimeWorkRequest.Builder(TriggerTranscodingWorker::class.java)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setInputData(Data.Builder().putLong(EXTRA_ITEM_ID, itemId).putInt(EXTRA_REFRESHABLE_ID, refreshableId).build())
                            .build())
        }
    }
}
