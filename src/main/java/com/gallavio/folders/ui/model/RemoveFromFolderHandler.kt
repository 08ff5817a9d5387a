/*
 * Removes items from a folder by issuing one folder API remove call per item, each subscribed on
 * the io scheduler and merged so the calls may run concurrently. When every call completes, a
 * success toast based on the item count is shown and a refresh is forced. When a call fails with a
 * SAPIException, its code is inserted into a localized error message and toasted.
 */
package com.gallavio.folders.ui.model

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SelectionListener
import com.gallavio.sapi.SAPIException
import com.gallavio.util.StringUtils as StringUtil
import app.folder.FolderApi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import messages.MessageLookup
import app.screen.ScreenNavigator

class RemoveFromFolderHandler(
    private val folderClient: FolderApi,
    private val refreshScheduler: SelectionListener,
    private val localization: MessageLookup = Controller.getInstance().localization,
    private val displayManager: ScreenNavigator = Controller.getInstance().displayManager,
) {

    /**
     * Replaces the placeholder in the localized template with the error code.
     */
    private fun getFailureNotificationDetailsMessage(code: String): String {
        return StringUtil.replaceAll(
            localization.getMessage("remove_from_folder_error"),
            "\${ERROR_DETAIL}",
            code,
        )
    }

    private fun showMessage(s: String) {
        displayManager.postToast(s)
    }

    fun handleRemoveFromFolder(
        itemIds: List<Long>,
        parentFolderId: Long,
    ): Completable {
        // flatMapCompletable fails as soon as any single remove fails. With three ids and a
        // failure on the second, the success toast and refresh are skipped, and removals that
        // already finished stay in effect.
        return Observable
            .fromIterable(itemIds)
            .flatMapCompletable {
                folderClient.removeFromFolder(listOf(it), parentFolderId)
                    .subscribeOn(Schedulers.io())
            }
            .doOnComplete {
                val successMessage = localization.getIndexedMessage("remove_from_folder_success_toast", itemIds.size)
                showMessage(successMessage)
                refreshScheduler.forceRefresh(emptyList())
            }
            .doOnError { throwable ->
                if (throwable is SAPIException) {
                    showMessage(getFailureNotificationDetailsMessage(throwable.code))
                }
            }
    }
}
