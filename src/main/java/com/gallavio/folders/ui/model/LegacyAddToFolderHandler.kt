/*
 * Wraps AddToFolderHandler for callers that hold local item keys. handleLuidAddToFolder maps each
 * key to its item and rejects selections containing foreign-origin or not-yet-uploaded items. It
 * converts the remaining items to guids and hands them to the wrapped handler's own check.
 * handleSapiCallWithProgress then performs the add while a progress dialog is shown, keeping the
 * dialog handle in a shared field that is dismissed when the call ends. Errors from the selection
 * chain are toasted with a generic key unless they carry their own.
 */
package com.gallavio.folders.ui.model

import android.app.Activity
import com.gallavio.platform.DialogManager
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import mediametadata.ItemLookup
import messages.MessageLookup
import app.platform.ServiceLocator
import app.sync.refresh.RefreshablePlugin
import app.screen.ScreenNavigator

class LegacyAddToFolderHandler(
    private val addToFolderHandler: AddToFolderHandler,
    val displayManager: ScreenNavigator,
    val localization: MessageLookup,
) {

    /**
     * Holds a localization key that displayAddException turns into the toast text.
     */
    private class LegacyAddException(val errorKey: String) : RuntimeException()

    private fun displayAddException(e: Throwable) {
        when (e) {
            is LegacyAddException -> displayManager.postToast(
                localization.getMessage(e.errorKey),
            )
            else -> displayManager.postToast(localization.getMessage("common_generic_error"))
        }
    }

    /**
     * Picks the outcome from two checks. When there are no problems, it returns the guids. When
     * only local-only items are found, or only foreign-origin items, it throws a key that depends
     * on whether more than one key was passed. When both kinds are found, it throws the subset
     * key. For example, two keys with one item not yet uploaded and none foreign give the offline
     * multiple key.
     */
    private fun throwForXCloudOrLocalOnlyItems(luids: List<Long>, refreshablePlugin: RefreshablePlugin): List<Long> {
        val activeTable = refreshablePlugin.activeTable
        val itemsList = luids.map { luid -> ItemLookup.getItemByKey(luid, activeTable) }
        // Items without a guid are dropped here, so the returned list can be shorter than the
        // input.
        val guids = itemsList.mapNotNull { item -> ItemLookup.getGuid(item) }.map { it.toLong() }
        val xCloudItemsList =
            guids.filter { guid ->
                val selectedItem = ItemLookup.findItemById(guid, activeTable)
                !ItemLookup.hasNoForeignOrigin(selectedItem)
            }
        val localOnlyItems = itemsList.filter { item -> !ItemLookup.isUploadCompleted(item) }
        val isMultipleItems = luids.size > 1

        if (xCloudItemsList.isEmpty() && localOnlyItems.isEmpty()) {
            return guids
        }
        if (xCloudItemsList.isEmpty() && localOnlyItems.isNotEmpty()) {
            if (isMultipleItems) {
                throw LegacyAddException("add_to_folder_failed_offline_multiple")
            } else {
                throw LegacyAddException("add_to_folder_failed_offline_single")
            }
        }
        if (xCloudItemsList.isNotEmpty() && localOnlyItems.isEmpty()) {
            if (isMultipleItems) {
                throw LegacyAddException("add_to_folder_failed_xcloud_multiple")
            } else {
                throw LegacyAddException("add_to_folder_failed_xcloud_single")
            }
        }
        throw LegacyAddException("add_to_folder_failed_subset")
    }

    fun handleLuidAddToFolder(
        itemLuids: List<Long>,
        refreshablePlugin: RefreshablePlugin,
    ): Single<List<Long>> {
        // This check runs on the io scheduler, and the wrapped handler's check then delivers its
        // result on the main thread.
        return Single.just(itemLuids)
            .subscribeOn(Schedulers.io())
            .map { guidsList ->
                throwForXCloudOrLocalOnlyItems(guidsList, refreshablePlugin)
            }
            .flatMap { filteredItems ->
                addToFolderHandler.getFilteredItems(filteredItems, refreshablePlugin)
            }
            .doOnError { e ->
                displayAddException(e)
            }
    }

    /**
     * Replaced on every handleSapiCallWithProgress call; doFinally dismisses whichever handle the
     * field holds when it runs.
     */
    var progressHandler: DialogManager.ProgressHandle? = null

    fun handleSapiCallWithProgress(activity: Activity, itemGuids: List<Long>, folderGuid: Long): Completable {
        var progressConfig = DialogManager.ProgressConfig()
        progressConfig.delayMillis = 500
        progressConfig.message = localization.getMessage("add_to_folders_loading_message")
        progressHandler = ServiceLocator.getDialogManager().showProgressDialogForContext(activity, progressConfig)
        return addToFolderHandler.performSapiCall(
            itemGuids,
            folderGuid,
        ).doFinally {
            // doFinally runs on completion, error or disposal, so the dialog is dismissed in each
            // of these cases.
            progressHandler?.dismiss()
        }
    }
}
