/*
 * Adds a confirmation step to login when the account has changed while contact sync is enabled. It
 * also exposes three helpers that show credential or user-state warnings. continueLogin either
 * goes straight to the superclass login or shows a two-button dialog. The dialog's confirm action
 * resumes that same login, and its cancel action leaves login halted.
 */
package app.family;

import android.accounts.Account;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import app.screen.LoginScreenView;
import app.sync.config.SyncRegistry;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.platform.DialogManager;

public class ContactsResetController extends LoginScreenController {

    public ContactsResetController(Controller controller, LoginScreenView strings, FeatureFlags featureFlags, DialogManager dialogManager) {
        super(controller, strings, featureFlags, dialogManager);
    }

    @Override
    public void continueLogin() {
        Account account = AndroidAccountManager.getAccount(super.account.getScreenActivity());
        // The dialog can appear only when contacts are enabled, the account changed and an
        // Android account exists. Otherwise login continues directly.
        if (SyncRegistry.getInstance().getAccountSettings().isContactsEnabled() && hasAccountChanged() && account != null) {
            String ok = getResources().getString("dialog_continue");
            String cancel = getResources().getString("dialog_cancel");

            // With the native address book both enabled and set, no dialog is shown even when the
            // account changed, and login continues right away.
            if (customization.isNativeAddressbookEnabled() && ((AndroidConfiguration)configuration).isNativeAddressbookSet()) {
                super.continueLogin();
            } else{
                String message = getResources().getString("alert_credentials_changed_contacts_reset");
                // Login resumes only through the confirm callback; cancelling runs doNothing, so
                // login stops here until it is started again.
                ServiceLocator.getDialogManager().showTwoButtonDialog(super.account,
                        "",
                        message,
                        ok,
                        () -> resetWithoutConfirm(),
                        cancel,
                        () -> doNothing());
            }
        } else {
            super.continueLogin();
        }
    }

    private void resetWithoutConfirm() {
        super.continueLogin();
    }

    private static void doNothing(){

    }

    /**
     * Shows the invalid-credentials warning first, then the changed-credentials notification.
     */
    public void openFamilyHub() {
        AutologoutWarningDisplayer.showInvalidCredentialsWarning(controller, account);
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showChangedCredentials();
    }

    public void openFamilyMembers() {
        AutologoutWarningDisplayer.showUserDeletedDialog(controller, account);
    }

    public void openFamilyShare() {
        AutologoutWarningDisplayer.showUserDisabledDialog(controller, account);
    }
}
