/*
 * Stateless helpers that tell the user why they were logged out. Invalid credentials produce an
 * error crouton on the view's activity, while a deleted or disabled user produces an alert dialog.
 * The dialog's button callback clears the matching flag in the Configuration. Message texts come
 * from the controller's message lookup by key.
 */
package com.gallavio.client.controller;

import app.platform.ServiceLocator;
import app.screen.ScreenView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.util.LogUtils;
import messages.MessageLookup;

/**
 * Show step when user is logged out because something was changed about the user:
 * No authorization to user account, user deleted or disabled
 */
public class AutologoutWarningDisplayer {


    /**
     * Shows a warning bar for invalid credentials
     */
    public static void showInvalidCredentialsWarning(Controller controller,
                                                     ScreenView viewController) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("AutologoutWarningDisplayer", "Show warning force logout because credentials incorrect");
        }
        // This path only shows a crouton; nothing in the configuration changes.
        String message = controller.getSourceManager().getString("warning_bar_invalid_credentials");
        CroutonContent crouton = new CroutonContent(message, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        controller.getSyncManager().showCrouton(crouton, viewController.getScreenActivity());
    }

    /**
     * Show dialog if the user has been deleted
     */
    public static void showUserDeletedDialog(Controller controller, ScreenView viewController) {

        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("AutologoutWarningDisplayer", "Show dialog force logout because user deleted");
        }
        // The configuration is captured for the dialog callback, so the flag is cleared only when
        // the dialog manager runs that callback, not when the dialog appears.
        Configuration configuration = controller.getConfiguration();
        MessageLookup resources = controller.getSourceManager();
        ServiceLocator.getDialogManager().showAlert(viewController, null,
                resources.getString("message_user_deleted"),
                resources.getString("dialog_ok"),
                () -> disableAutoLogin(configuration));
    }

    /**
     * Show dialog if the user has been disabled
     */
    public static void showUserDisabledDialog(Controller controller,
                                              ScreenView viewController) {

        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("AutologoutWarningDisplayer", "Show dialog force logout because user disabled");
        }

        Configuration configuration = controller.getConfiguration();
        MessageLookup resources = controller.getSourceManager();
        ServiceLocator.getDialogManager().showAlert(viewController, null,
                resources.getString("message_user_disabled"),
                resources.getString("dialog_continue"),
                () -> disableAutoSync(configuration));
    }

    /**
     * Only clears the user-deleted flag in the given configuration.
     */
    private static void disableAutoLogin(Configuration c) {
        c.setUserDeleted(false);
    }

    /**
     * Only clears the user-disabled flag in the given configuration.
     */
    private static void disableAutoSync(Configuration c) {
        c.setUserDisabled(false);
    }
}
