/*
 * Asks the user for a new folder name and hands the trimmed name to a handler the caller supplies.
 * The dialog is shown only when a connectivity check passes. The entered text then goes through
 * NameInputCallback, which rejects blank input with a toast instead of calling the handler. All
 * dialog texts come from the Controller's message lookup.
 */
package app.folders

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.gallavio.client.controller.Controller
import com.gallavio.platform.DialogManager
import app.platform.ServiceLocator

class CreateFolderDialog {
    private class NameInputCallback(
        private val handler: (String) -> Unit
    ) : DialogManager.InputCallback {
        override fun onTextEntered(value: String) {
            val trimmed = value.trim()
            // Trimming first means input made only of whitespace counts as empty, so the handler
            // never receives a blank name.
            if (trimmed.length == 0) {
                Controller.getInstance().syncManager
                    .postToast(Controller.getInstance().sourceManager.getMessage("create_folder_dialog_empty_name"))
            } else {
                handler(trimmed)
            }
        }
    }

    /**
     * Passes the isConnectedOrToast result through unchanged, and showCreateFolderDialog treats
     * true as permission to open the dialog.
     */
    private fun showNoConnectionToast(activity: Activity): Boolean {
        val syncManager = Controller.getInstance().syncManager
        val layoutMode = Controller.getInstance().sourceManager.getMessage("no_connection_toast")
        return syncManager.isConnectedOrToast(activity, layoutMode)
    }

    fun showCreateFolderDialog(activity: FragmentActivity, handler: (String) -> Unit) {
        // The dialog opens only when isConnectedOrToast returns true for the "no_connection_toast"
        // message. Otherwise nothing happens.
        if (!showNoConnectionToast(activity)) return
        val localization = Controller.getInstance().sourceManager
        ServiceLocator.getDialogManager().showActivityEditTextDialog(
            activity,
            localization.getMessage("create_folder_dialog_title"),
            null,
            false,
            localization.getMessage("create_folder_dialog_ok"),
            NameInputCallback(handler),
            localization.getMessage("create_folder_dialog_cancel"),
            null
        )
    }
}
