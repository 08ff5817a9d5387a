/*
 * Base class for a folder entry's menu actions, where the activity, navigator and messages are
 * supplied by the caller and the actual folder operations are left to subclasses. Each handler
 * first checks the connection, and when connected either opens a dialog whose confirm callback
 * calls one of the abstract operations, or calls one directly. Dialog callbacks fire later, after
 * the handler has already returned true. The activity is fetched through activityProvider on every
 * use instead of being stored.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.content.Intent
import app.platform.ServiceLocator
import app.screen.ScreenNavigator
import app.ui.ActivityLauncher
import app.wiring.AppFactory
import com.gallavio.android.activities.LinkPermissionsScreen
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FeatureEnabledChecker
import com.gallavio.client.controller.ServerCaps
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.platform.DialogManager
import com.gallavio.systeminformation.model.SystemInformation
import messages.MessageLookup

abstract class FolderEntryBaseMenuCallback (
    private val activityProvider: () -> Activity,
    val displayManager: ScreenNavigator,
    val localization: MessageLookup,
    private val navigationManager: ActivityLauncher,
) : FolderItemActions {

    /**
     * Created on first isSelectionMode call, not at construction.
     */
    private val featuresHelper: FeatureEnabledChecker by lazy {
        AppFactory.createServerCapabilities()
    }

    /**
     * Read only when the trash dialog is built, so system information is first fetched then.
     */
    private val systemInformationModel: SystemInformation by lazy {
        Controller.getInstance().systemInformation
    }

    override fun canSelectFolder(entry: FoldersViewRepository.FolderEntry): Boolean {
        // Every handler returns true whether or not it is connected; offline it just skips the
        // dialog and the action.
        if (!isConnectionAvailable()) {
            return true
        }

        // The backslash keeps Kotlin from interpolating, so the literal ${FOLDER_NAME} placeholder
        // is replaced, e.g. "Remove ${FOLDER_NAME}?" with name Photos gives "Remove Photos?".
        val message = localization.getMessage("delete_folder_link_dialog_confirm_message")
            .replace("\${FOLDER_NAME}", entry.name)

        // No title and no cancel action; deleteFolderLink runs only if the user presses the
        // confirm button.
        ServiceLocator.getDialogManager().createDialog(activityProvider.invoke(), null, message,
            localization.getMessage("delete_folder_link_dialog_ok"),  object : Runnable {
                override fun run() {
                    deleteFolderLink(entry.folderId)
                }
            },
            localization.getMessage("delete_folder_link_dialog_cancel"), null)

        return true
    }

    override fun canDeleteFolder(entry: FoldersViewRepository.FolderEntry): Boolean {
        if (!isConnectionAvailable()) {
            return true
        }

        ServiceLocator.getDialogManager().createDialog(
            activityProvider.invoke(),
            localization.getMessage("open_item_trash_title_single_folder"),
            localization.getIndexedMessage(
                "item_trash_expire_message", systemInformationModel.trashExpireTimeInDays.toInt()
            ),
            localization.getMessage("open_item_trash_confirm"),
            object : Runnable {
                override fun run() {
                    moveToTrash(entry.folderId)
                }
            },
            localization.getMessage("open_item_trash_cancel"),
            null)

        return true
    }

    override fun canMoveFolder(entry: FoldersViewRepository.FolderEntry): Boolean {
        if (!isConnectionAvailable()) {
            return true
        }

        // Text input dialog prefilled with the entry's current name.
        ServiceLocator.getDialogManager().showActivityEditTextDialog(
            activityProvider.invoke(),
            localization.getMessage("rename_folder_dialog_title"),
            entry.name, false,
            localization.getMessage("rename_folder_dialog_ok"),
            object: DialogManager.InputCallback {
                override fun onTextEntered(text: String) {
                    // Input is trimmed first, so "  Docs " renames to "Docs", while whitespace
                    // only input shows a toast and renames nothing.
                    if (text.trim().isEmpty()) {
                        displayManager.showToast(localization.getMessage("rename_folder_dialog_empty_name"))
                    } else {
                        renameFolder(entry.folderId, text.trim())
                    }
                }
            },
            localization.getMessage("rename_folder_dialog_cancel"), null)

        return true
    }

    override fun canRenameFolder(entry: FoldersViewRepository.FolderEntry): Boolean {
        if (!isConnectionAvailable()) {
            return true
        }

        // No confirmation here; the action runs as soon as the connection check passes.
        deleteFolder(entry.folderId)

        return true
    }

    /**
     * The selected flag is passed on as the screen's editing flag.
     */
    override fun setFolderSelected(
        entry: FoldersViewRepository.FolderEntry,
        selected: Boolean
    ): Boolean = startLinkPermissionsScreen(entry.folderId, selected)

    // True when folder sharing is enabled on the server.
    override fun isSelectionMode(): Boolean {
        return featuresHelper.checkFeature(ServerCaps.Feature.FOLDERS_SHARE)
    }

    /**
     * Opens the link permissions screen for the given folder.
     */
    open fun startLinkPermissionsScreen(folderId: String, editing: Boolean): Boolean {

        // The screen reads the folder id and editing flag from the extras below.
        val intent = Intent(activityProvider.invoke(), LinkPermissionsScreen::class.java)

        intent.putExtra("folderid", folderId)
        intent.putExtra("editing", editing)

        // Request code 1 identifies this launch when its result comes back.
        navigationManager.startForResult(activityProvider.invoke(), intent, 1)

        return true
    }

    /**
     * Passes the no_connection_toast message along with the current activity to the navigator's
     * check.
     */
    private fun isConnectionAvailable(): Boolean {
        return displayManager.isConnectedOrToast(activityProvider.invoke(),
            localization.getMessage("no_connection_toast"))
    }

    // Actions delegated to concrete implementations

    abstract fun deleteFolder(folderId: String)

    /**
     * Called with the trimmed, non-empty name from the text dialog.
     */
    abstract fun renameFolder(folderId: String, newName: String)

    abstract fun moveToTrash(folderId: String)

    abstract fun deleteFolderLink(folderId: String)
}
