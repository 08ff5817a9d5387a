/*
 * Checks a selection of item ids before adding them to a folder, then performs the add through the
 * folder API. A caller first runs getFilteredItems, which looks up each id in the plugin's active
 * table and fails when any item has a foreign origin. The caller then passes the returned ids to
 * performSapiCall. Failures in the check are logged and shown as a localized toast, with
 * AddToFolderException carrying the message key. A completed add forces a refresh and toasts a
 * success message based on the item count.
 */
package com.gallavio.folders.ui.model

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SelectionListener
import com.gallavio.util.LogUtils
import app.folder.FolderApi
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import mediametadata.ItemLookup
import messages.MessageLookup
import app.sync.refresh.RefreshablePlugin
import app.screen.ScreenNavigator

class AddToFolderHandler(
    private val folderClient: FolderApi,
    private val refreshScheduler: SelectionListener,
    private val localization: MessageLookup = Controller.getInstance().localization,
    private val displayManager: ScreenNavigator = Controller.getInstance().displayManager,
) {

    companion object {
        const val TAG_LOG = "AddToFolderHandler"
    }

    /**
     * Picks the toast from the error type: an AddToFolderException supplies its own message key,
     * and any other throwable falls back to a generic retry message.
     */
    private fun displayErrorMessage(e: Throwable) {
        LogUtils.error(TAG_LOG) { "Error on addToFolder: $e" }
        if (e is AddToFolderException) {
            showMessage(e.messageKey)
        } else {
            showMessage("common_operation_failed_try_again_later")
        }
    }

    private fun showMessage(s: String) {
        displayManager.postToast(localization.getMessage(s))
    }

    /**
     * Returns ids unchanged only when no item has a foreign origin; otherwise it throws with a key
     * chosen by how many such items were found, so for ids [4, 9] where only 9 is foreign, the
     * single-item key is used.
     */
    private fun throwForXCloudItems(ids: List<Long>, refreshablePlugin: RefreshablePlugin): List<Long> {
        val xCloudItemsList =
            ids.filter { id ->
                val selectedItem = ItemLookup.findItemById(id, refreshablePlugin.activeTable)
                !ItemLookup.hasNoForeignOrigin(selectedItem)
            }
        when (xCloudItemsList.size) {
            0 -> return ids
            1 -> throw AddToFolderException("add_to_folder_failed_xcloud_single")
            else -> throw AddToFolderException("add_to_folder_failed_xcloud_multiple")
        }
    }

    fun getFilteredItems(
        itemIds: List<Long>,
        refreshablePlugin: RefreshablePlugin,
    ): Single<List<Long>> {
        // The check runs on the io scheduler and its result or error is delivered on the main
        // thread, so the error toast below is posted from the main thread.
        return Single.just(itemIds)
            .map { luids ->
                throwForXCloudItems(luids, refreshablePlugin)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { e ->
                displayErrorMessage(e)
            }
    }

    fun isConnectionAvailableOrDisplayMessage(): Boolean {
        // Returns the navigator's connection state; the localized no-connection text is handed
        // over so the navigator can toast it when there is no connection.
        return displayManager.isConnectedOrToast(localization.getMessage("no_connection_toast"))
    }

    fun performSapiCall(
        itemIds: List<Long>,
        folderId: Long,
    ): Completable {
        // The two doOnComplete hooks run in order after the add completes, so the refresh is
        // forced before the success toast; errors pass through here without a toast.
        return folderClient.addToFolder(itemIds, folderId)
            .subscribeOn(Schedulers.io())
            .doOnComplete {
                refreshScheduler.forceRefresh(emptyList())
            }
            .doOnComplete {
                // The message is looked up by item count, so adding three ids uses the indexed
                // form for 3.
                val successMessage = localization.getIndexedMessage("add_to_folders_operation_successfull", itemIds.size)
                showMessage(successMessage)
            }
    }

    /**
     * Carries a localization key rather than display text; displayErrorMessage resolves it.
     */
    data class AddToFolderException(val messageKey: String) : RuntimeException()
}
