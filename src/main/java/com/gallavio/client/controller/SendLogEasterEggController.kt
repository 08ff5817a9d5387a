package com.gallavio.client.controller

import android.view.View
import com.gallavio.platform.DialogManager
import messages.MessageLookup
import app.screen.ScreenView
import app.platform.ServiceLocator

/**
 * `SendLogEasterEggController` implements the mechanism used to obscurely provide support with a
 * log file. It relies on a custom easter egg device to do so. From a user facing perspective, this
 * easter egg might seem similar to the commonly known "debug screen", only in this case the
 * contents of the functionality are hidden behind a confirmation dialog asking the user for
 * permission.
 *
 * To use this class, call [create] with the corresponding [MessageLookup] and [ScreenView] to
 * create a new instance of it. Next, use [attachEasterEgg] to attach the easter egg logic to the
 * provided [View].
 */
class SendLogEasterEggController private constructor(
        private val localization: MessageLookup,
        private val screen: ScreenView
) {

    /**
     * Simply makes the provided [View] react to a number of subsequent clicks with its easter egg
     * function.
     */
    fun attachEasterEgg(view: View) {
        view.setOnClickListener(object : View.OnClickListener {

            // One counter per attached view, kept across clicks. It starts at 10 and is reset each
            // time the dialog is shown.
            private var count: Int = 10

            override fun onClick(view: View) {
                // The counter goes 10, 9, ..., 0, -1. The first eleven clicks only decrement it,
                // so the dialog appears on the twelfth click and again every twelve clicks after
                // that.
                if (count < 0) {
                    count = 10
                    val dialog = DialogManager.AlertConfig().apply {
                        // The dialog can only be closed through one of its two buttons.
                        cancelable = false
                        message = localization.getMessage("send_log_easter_egg_message")
                        positiveLabel = localization.getMessage("send_log_easter_egg_positive_action")
                        negativeLabel = localization.getMessage("send_log_easter_egg_negative_action")
                        // Only the positive button sends the log, because no action is set for the
                        // negative label.
                        positiveAction = Runnable {
                            SendLogController(Controller.getInstance()).sendLog(object : SendLogController.SendLogListener {

                                // The count argument is ignored. A toast confirms success.
                                override fun onCompleted(count: Int) {
                                    ToastHelper.showLocalizedToast("send_log_easter_egg_success")
                                }

                                override fun onStarted() {
                                    // Nothing to do here.
                                }

                            })
                        }
                    }
                    ServiceLocator.getDialogManager().showDialog(screen, dialog)
                } else {
                    count -= 1
                }
            }

        })
    }

    companion object {

        /**
         * Creates a new instance of [SendLogEasterEggController] based on the provided parameters.
         */
        @JvmStatic
        fun create(localization: MessageLookup, screen: ScreenView) : SendLogEasterEggController {
            return SendLogEasterEggController(localization, screen)
        }

    }

}
