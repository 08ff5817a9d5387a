/*
 * Turns row menu choices into actions and leaves the actual work to subclasses. Share calls
 * performShare at once. Delete first checks connectivity through the navigator, which shows a
 * toast when offline, then opens a confirmation dialog; performDelete runs only when the remove
 * button is chosen. Both handlers return true, so the menu treats every such click as handled.
 */
package com.gallavio.dorlevan.ui

import android.app.Activity
import app.screen.ScreenNavigator
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.platform.DialogManager
import messages.MessageLookup

/**
 * activityProvider is called each time an Activity is needed, so the dialog and toast use
 * whichever Activity it returns at that moment.
 */
abstract class MediaSharedLinkActionHandler(
        private val displayManager: ScreenNavigator,
        private val dialogManager: DialogManager,
        private val localization: MessageLookup,
        private val activityProvider: () -> Activity
) : MediaSharedLinkMenuListener {

    abstract fun performDelete(model: MediaSharedLink)

    abstract fun performShare(model: MediaSharedLink)

    private fun ensureConnected(): Boolean {
        return displayManager.isConnectedOrToast(activityProvider(),
                localization.getMessage("no_connection_toast"))
    }

//region MediaSharedLinkMenuListener

    override fun onShareClicked(sharedLink: MediaSharedLink): Boolean {
        performShare(sharedLink)
        return true
    }

    override fun onDeleteClicked(sharedLink: MediaSharedLink): Boolean {
        // When offline, nothing happens beyond the toast, and the click still counts as handled.
        if (ensureConnected()) {
            // The dialog has no title, and the cancel button is given no action, so choosing it
            // deletes nothing.
            dialogManager.createDialog(
                    activityProvider(),
                    null,
                    localization.getMessage("delete_media_shared_link_dialog_confirm_message"),
                    localization.getMessage("delete_media_shared_link_dialog_remove"),
                    Runnable { performDelete(sharedLink) },
                    localization.getMessage("delete_media_shared_link_dialog_cancel"),
                    null
            )
        }
        return true
    }

//endregion

}
