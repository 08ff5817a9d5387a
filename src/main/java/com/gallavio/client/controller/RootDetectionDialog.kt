/*
 * Shows an alert warning that the device is rooted. When the user picks the don't-show-again
 * button, that choice is persisted in the store, so isEnabled() returns false from then on and no
 * later check shows the dialog. The alert uses text from the message lookup and is shown on the
 * given screen through the dialog manager.
 */
package com.gallavio.client.controller

import app.platform.ServiceLocator
import app.screen.ScreenView
import com.gallavio.client.customization.Customization
import com.gallavio.platform.DialogManager
import app.store.Store
import messages.MessageLookup

/**
 * The default arguments are read from the Controller singleton when the dialog is constructed.
 * show() is called only when isEnabled() returns true.
 */
class RootDetectionDialog(
    private val screen: ScreenView,
    private val dialogManager: DialogManager = ServiceLocator.getDialogManager(),
    private val customization: Customization = Controller.getInstance().customization,
    private val localization: MessageLookup = Controller.getInstance().localization,
    private val store: Store = Controller.getInstance().store
) {

    fun show() {
        DialogManager.AlertConfig().apply {
            message = localization.getMessage("root_detected_dialog_message")
            positiveLabel = localization.getMessage("root_detected_dialog_ok_button")
            negativeLabel = localization.getMessage("root_detected_dialog_dont_show_again_button")
            // Because the alert is not cancelable, the user has to press one of its buttons to
            // close it.
            cancelable = false
            // Only the negative button writes the flag; no positive action is set here, so
            // pressing OK lets the dialog appear again on a later enabled check.
            negativeAction = Runnable { storeDontShowAgain() }
        }.run {
            dialogManager.showDialog(screen, this)
        }
    }

    /**
     * Needs both the customization switch and the absence of the stored flag, which reads false if
     * it was never written.
     */
    fun isEnabled(): Boolean = customization.isRootDetectionEnabled && !isDontShowAgain()

    private fun isDontShowAgain(): Boolean =
        store.getOrDefault(
            STORE_KEY_ROOT_DETECTION_DIALOG_DONT_SHOW_AGAIN,
            Boolean::class.java,
            false
        )

    private fun storeDontShowAgain() {
        store.put(STORE_KEY_ROOT_DETECTION_DIALOG_DONT_SHOW_AGAIN, true)
    }

    companion object {
        private const val STORE_KEY_ROOT_DETECTION_DIALOG_DONT_SHOW_AGAIN =
            "STORE_KEY_ROOT_DETECTION_DIALOG_DONT_SHOW_AGAIN"
    }
}
