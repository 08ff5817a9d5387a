/*
 * Runs a background import of selected family items into the user's own account, one server
 * request per item. enqueue packs the item ids into the work request's input data with a
 * connected-network constraint, and doWork reads them back, gathers collaborators from the
 * controller and hands them to ImportJob. ImportJob uploads each item, sends one analytics event
 * per imported item type, and shows a success or failure notification. It asks the refresh
 * scheduler to refresh sources only when every item was imported.
 */
package com.gallavio.android.work.family

import analytics.monitor.AnalyticsExtras
import analytics.monitor.AnalyticsMonitor
import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.customization.Customization
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.family.FamilyItemsMetadata
import com.gallavio.client.storage.Table
import org.json.JSONException
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.LogUtils
import com.gallavio.util.StringUtils
import app.family.storage.FamilyPlugin
import app.analytics.AnalyticsHolder
import app.mediametadata.MediaMetadataUtils
import app.media.plugin.MediaTypePluginRegistry
import messages.MessageLookup
import app.sync.refresh.SourceRegistry
import app.platform.ServiceLocator
import java.io.IOException
import java.util.ArrayList
import java.util.Vector

open class ImportToMyAccountWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {
        /**
         * Read once, on first access, from the key that enqueue writes; if the key is absent the
         * vector stays empty, so the job uploads nothing and reports success.
         */
        private val itemsIds: Vector<Long> by lazy {
            Vector<Long>().apply {
                inputData.getLongArray("EXTRA_ITEMS_IDS")?.let { addAll(it.asList()) }
            }
        }

    private val family: FamilyPlugin by lazy {
        controller.refreshablePluginManager.localSource
    }

    override fun doWork(): Result =
        ImportJob(
            itemsIds = itemsIds,
            sapiHandler = sapiHandler,
            metadataTable = family.metadataTable,
            localization = controller.localization,
            customization = controller.customization,
            configuration = controller.configuration,
            refreshablePluginManager = controller.refreshablePluginManager,
            refreshScheduler = ServiceLocator.getRefreshScheduler(),
            analytics = AnalyticsHolder.monitor
        ).run()

    /**
     * Thrown by uploadItem when the server reports a full account; it aborts the whole import
     * instead of counting as one failed item.
     */
    private class ServerFullException : Exception()

    /**
     * Takes every collaborator as a constructor parameter, so the import logic needs no worker
     * instance and reports its outcome only through the Result it returns.
     */
    class ImportJob(
        private val itemsIds: Vector<Long>,
        private val sapiHandler: SapiHandler,
        private val metadataTable: Table,
        private val localization: MessageLookup,
        private val customization: Customization,
        private val configuration: Configuration,
        private val refreshablePluginManager: SourceRegistry,
        private val refreshScheduler: SelectionListener,
        private val analytics: AnalyticsMonitor
    ) {

        // Rejected items make the Result a failure but the loop keeps going; any exception stops
        // the loop and counts every id as failed, including ones already imported. The finally
        // block runs on both paths after the return value is fixed. Example: five ids with two
        // rejected uploads give failedItemsCount 2, Result.failure, a failure notification for 2
        // with the generic error text, and no refresh.
        fun run(): Result {
            var failedItemsCount = 0
            var isNetworkError = false
            var isStorageFull = false
            try {
                failedItemsCount = importItems()
                val result = if (failedItemsCount == 0) {
                    Result.success()
                } else {
                    Result.failure()
                }
                return result
            } catch (e: Exception) {
                isNetworkError = e is IOException
                isStorageFull = e is ServerFullException
                failedItemsCount = itemsIds.size
                return Result.failure()
            } finally {
                showResultNotification(isNetworkError, isStorageFull, failedItemsCount)

                // A partial import leaves the sources unrefreshed.
                if (failedItemsCount == 0) {
                    scheduleRefresh()
                }
            }
        }

        // Collects the distinct type suffixes of imported items, so analytics gets one event per
        // type rather than per item, and items with no matching plugin are left out. Events go out
        // only after the loop, so an exception mid-loop sends none.
        @Throws(ServerFullException::class, JSONException::class, IOException::class)
        private fun importItems(): Int {
            var failedItemsCount = 0
            val sentAnalytics: MutableList<String> = mutableListOf()

            itemsIds.forEach {
                if (uploadItem(it) != Result.success()) {
                    failedItemsCount++
                } else {
                    val itemName = findItemName(it, metadataTable)
                    if (itemName != null && !sentAnalytics.contains(itemName)) {
                        sentAnalytics.add(itemName)
                    }
                }
            }

            for (type in sentAnalytics) {
                val extras = AnalyticsExtras()
                extras.putString(ExtraKey.ITEM, type)
                extras.putValue(ExtraKey.ACTION, ExtraValue.FAMILY_IMPORT)
                analytics.trackEvent(Event.FAMILYHUB, extras);
            }

            return failedItemsCount
        }

        // Sends one POST import call with the item's guid as the id parameter. A response carrying
        // an error object counts as a failed item unless its code is the quota code, which throws;
        // a null response or one without an error counts as success.
        @Throws(ServerFullException::class, JSONException::class, IOException::class)
        private fun uploadItem(itemId: Long): Result {
            val params = Vector<String>()
            val guid = MediaMetadataUtils.getGuidById(itemId, metadataTable)
            params.add("id=$guid")
            val response = sapiHandler.query("media", "import", params, null, null, "POST")

            if (response != null && response.has("error")) {
                val errorObj = response.getJSONObject("error")
                val errorCode = errorObj.getString("code")
                // MED-1007 means the account's storage is full
                if (errorCode != null && errorCode == "MED-1007") {
                    throw ServerFullException()
                }
                return Result.failure()
            }

            return Result.success()
        }

        private fun findItemName(itemId: Long, metadataTable: Table): String? {
            val familyType = FamilyItemsMetadata.findMediaType(itemId, metadataTable)
            val typeName = MediaTypePluginRegistry.findPlugin(familyType)?.typeSuffix
            return typeName
        }

        private fun showResultNotification(
            isNetworkError: Boolean, isStorageFull: Boolean, failures: Int
        ) {
            // Any failure count above zero selects the failure notification.
            when {
                failures > 0 -> showFailureNotification(isNetworkError, isStorageFull, failures)
                else -> SuccessNotification.show()
            }
        }

        private fun showFailureNotification(
            isNetworkError: Boolean, isStorageFull: Boolean, failures: Int
        ) {
            val title = localization.getLanguage("notification_action_family_wall_importing")
            // The message variant is picked by the failure count, and its ERROR_DETAIL placeholder
            // is then replaced with the reason text.
            val messageLabel = localization.getIndexedMessage(
                "family_wall_importing_failed_notification_details", failures
            )
            val message = StringUtils.replace(
                messageLabel, "\${ERROR_DETAIL}",
                buildErrorMessage(isNetworkError, isStorageFull)
            )
            ErrorNotification.create(title, message, ErrorNotification.PersistenceType.PERMANENT).show()
        }

        // A network error takes precedence over a full account; every other case, including
        // per-item rejections and JSON errors, gets the generic text. The subscriptions variant of
        // the quota text is chosen only when subscriptions are enabled and the customization is
        // secure.
        private fun buildErrorMessage(isNetworkError: Boolean, isStorageFull: Boolean): String =
            when {
                isNetworkError -> localization.getLanguage("status_network_error")
                isStorageFull -> {
                    val key = if (configuration.isSubscriptionsEnabled && customization.isSecure) {
                        "status_quota_exceeded_subscriptions_enabled"
                    } else {
                        "status_quota_exceeded_trash_feature"
                    }
                    localization.getLanguage(key)
                }
                else -> localization.getLanguage("status_generic_error")
            }

        private fun scheduleRefresh() {
            val sourceIds = collectRefreshablePluginIds(itemsIds, metadataTable)
            refreshScheduler.forceRefresh(sourceIds)
        }

        // Returns the ids of sources whose pending origins contain the media type of any item,
        // each id once. Example: items of types A, A, B reduce to [A, B]; a source with id 3 whose
        // pending origins hold B is added once, giving [3].
        private fun collectRefreshablePluginIds(itemsIds: Vector<Long>,
                                                metadataTable: Table): ArrayList<Int> {
            val mediaTypes = itemsIds.fold(Vector<String>()) { acc, itemId ->
                val type = FamilyItemsMetadata.findMediaType(itemId, metadataTable)
                if (!acc.contains(type)) acc.add(type)
                acc
            }
            val plugins = refreshablePluginManager.allSources
            val refreshablePlugins = ArrayList<Int>()

            while (plugins.hasMoreElements()) {
                val plugin = plugins.nextElement()
                mediaTypes.forEach { type ->
                    if (plugin.pendingOrigins.contains(type) && !refreshablePlugins.contains(plugin.id)) {
                        refreshablePlugins.add(plugin.id)
                    }
                }
            }

            return refreshablePlugins
        }

    }

    companion object {
        /**
         * Each call enqueues a new, non-unique request, so two calls with the same ids run two
         * imports; the work waits until a network connection is available.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>) {
            LogUtils.log("ImportToMyAccountWorker") { "Scheduling work" }
            val workRequest: OneTimeWorkRequest =
                OneTimeWorkRequestBuilder<ImportToMyAccountWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLongArray("EXTRA_ITEMS_IDS", itemsIds.toLongArray())
                            .build()
                    )
                    .build()
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }

}
