/*
 * Backs the account settings screen: it reports unsaved edits from the view, shows toasts, and
 * asks before discarding changes, leaving the screen only when the user confirms.
 */
package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

import messages.MessageLookup;
import app.screen.ScreenNavigator;
import app.screen.SessionView;

public class AccountSettingsScreenController {

    private SessionView screen;
    private MessageLookup strings;
    private ScreenNavigator dialogs;

    public static class ProfileUpdatedMessage extends BusMessage { }

    public AccountSettingsScreenController(Controller controller, SessionView screen) {
        // Strings and dialogs come from the controller's getSourceManager and getSyncManager
        // getters as they stand.
        this.strings = controller.getSourceManager();
        this.dialogs = controller.getSyncManager();
        this.screen = screen;
    }

    /**
     * Reports unsaved changes while the personal info is being edited.
     */
    public boolean hasUnsavedChanges() {
        // True exactly while the view is in personal-info edit mode, whether or not any field has
        // actually changed.
        return screen.isEditingPersonalInfo();
    }

    public void showMessage(String text) {
        dialogs.showToast(screen, text);
    }

    public void confirmDiscard() {
        // The prompt text is looked up on each call, from the account_prompt_discard_changes key.
        final String message = strings.getString("account_prompt_discard_changes");
        Runnable yesAction = () -> finishScreen();
        Runnable noAction = () -> doNothing();
        // Yes leaves through screen.leaveScreen(); no leaves the screen as it is.
        dialogs.showTimedDialogWithCancel(screen, message, yesAction, noAction, 0L);
    }

    private void finishScreen() {
        screen.leaveScreen();
    }

    private static void doNothing() {
        // Stay on the screen
    }
}
