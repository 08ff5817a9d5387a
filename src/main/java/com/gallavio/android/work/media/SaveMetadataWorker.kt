/*
 * Sends the chosen metadata fields of one stored media item to a remote service as a POST, then
 * clears the item's dirty flag unless the work is to be retried. enqueue packs the item id, field
 * names and a source id into WorkManager input data with a connected-network constraint. doWork
 * reads those values, finds that source's metadata table and hands everything to
 * SaveMetadataWorkerLogic, which builds the JSON body, sends it to "upload/<media type>" and turns
 * the outcome into success, retry or failure.
 */
package com.gallavio.android.work.media

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import mediametadata.ItemLookup
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.storage.Table
import org.json.JSONObject
import com.gallavio.sapisync.SapiUtil
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.LogUtils
import java.io.IOException

class SaveMetadataWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    private val itemId by lazy {
        // Falls back to -1 when the input carries no id; lazy, so the input is read on first use
        // inside doWork.
        inputData.getLong(EXTRA_ITEM_ID, -1)
    }

    private val metadataFields by lazy {
        // A missing array becomes empty, so the request body then carries only the id.
        inputData.getStringArray(EXTRA_METADATA_FIELDS) ?: arrayOf()
    }

    private val refreshablePlugin by lazy {
        val refreshablePluginId = inputData.getInt(EXTRA_REFRESHABLE_ID, -1)
        controller.connector.getSourceById(refreshablePluginId)
    }

    override fun doWork(): Result {
        return SaveMetadataWorkerLogic(
            itemId, refreshablePlugin.metadataTable, metadataFields, runAttemptCount, sapiHandler
        ).execute()
    }

    class SaveMetadataWorkerLogic(
        private val itemId: Long,
        private val metadataTable: Table,
        private val metadataFields: Array<String>,
        private val attempt: Int,
        private val sapiHandler: SapiHandler
    ) {

        /**
         * Maps stored column names to JSON keys. A field missing here yields a null key, so put
         * throws, the catch in buildRequestBody logs it, and the remaining fields are skipped.
         */
        private val FIELDS = mapOf(
            "name" to "name",
            "favorite" to "favorite"
        )

        /**
         * Looked up once and shared by itemGuid, itemMediaType and buildRequestBody.
         */
        private val item by lazy {
            ItemLookup.getItemByKey(itemId, metadataTable)
        }
        private val itemGuid by lazy {
            ItemLookup.getGuid(item)
        }
        private val itemMediaType by lazy {
            ItemLookup.getMediaTypeRaw(item)
        }

        fun execute(): Result {
            LogUtils.info(TAG) { "Performing save metadata" }
            val body = buildRequestBody()
            return try {
                val response = sapiHandler.query(
                    "upload/" + itemMediaType, "save-metadata",
                    null, null, body, "POST"
                )
                if (SapiUtil.isError(response)) onSapiError(SapiUtil.fromResponse(response))
                else onSuccess()
            } catch (e: Exception) {
                onException(e)
            }
        }

        /**
         * Produces {"data": {"id": guid, "name": ..., "favorite": true}}; if any step throws, the
         * returned body may lack "data" and is still sent.
         */
        private fun buildRequestBody(): JSONObject {
            val jsonData = JSONObject()
            val jsonBody = JSONObject()
            try {
                jsonData.put("id", itemGuid)
                for (field in metadataFields) {
                    val value = convertValue(field, item.getValue(item.getColumnIndex(field)))
                    jsonData.put(FIELDS[field], value)
                }
                jsonBody.put("data", jsonData)
            } catch (e: Exception) {
                LogUtils.error(TAG, { "Failed to prepare request" }, e)
            }
            return jsonBody
        }

        // The favorite flag is stored as a number but sent as a boolean
        private fun convertValue(field: String, value: Any): Any {
            // Stored 1L becomes true and 0L false; a value of any other type, such as Int 1, is
            // never equal to 1L and so gives false.
            return when (field) {
                "favorite" -> value == 1L
                else -> value
            }
        }

        private fun onSuccess(): Result {
            LogUtils.info(TAG) { "Save metadata succeeded" }
            markDirty()
            return Result.success()
        }

        private fun onSapiError(error: SapiUtil): Result {
            LogUtils.error(TAG) { "Save metadata failed: ${error.code}" }
            // With runAttemptCount 0 or 1 this code is retried and the flag stays set; at 2 it
            // fails and the flag is cleared.
            return if ("MED-1000" == error.code && attempt <= 1) {
                LogUtils.info(TAG) { "Retrying save metadata" }
                Result.retry()
            } else {
                markDirty()
                Result.failure()
            }
        }

        private fun onException(e: Exception): Result {
            LogUtils.error(TAG, { "Save metadata failed" }, e)
            val result = when (e) {
                is IOException -> Result.retry()
                else -> {
                    markDirty()
                    Result.failure()
                }
            }
            return result
        }

        // Resets the dirty flag of the stored item
        private fun markDirty() {
            val record = metadataTable.newRecordForKey(itemId)
            // Writes 0 to the "dirty" column of a record built for itemId, then stores it through
            // ItemLookup.
            record.setField(record.getColumnIndex("dirty"), 0L)
            ItemLookup.updateItem(record, metadataTable)
        }
    }

    companion object {
        private const val TAG = "SaveMetadataWorker"

        private const val EXTRA_ITEM_ID = "EXTRA_ITEM_ID"
        private const val EXTRA_METADATA_FIELDS = "EXTRA_METADATA_FIELDS"
        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

        @JvmStatic
        fun enqueue(context: Context, itemId: Long, fields: Array<String>, refreshableId: Int) {
            LogUtils.debug(TAG) { "Scheduling work" }
            // Each call enqueues a separate request, so repeated saves for one item run as
            // separate jobs.
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequest.Builder(SaveMetadataWorker::class.java).setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).setInputData(
                    Data.Builder().putLong(EXTRA_ITEM_ID, itemId).putStringArray(
                        EXTRA_METADATA_FIELDS, fields
                    ).putInt(EXTRA_REFRESHABLE_ID, refreshableId).build()
                ).build()
            )
        }
    }
}
