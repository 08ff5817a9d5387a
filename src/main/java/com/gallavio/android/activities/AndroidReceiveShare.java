/*
 * On creation it asks for storage permission. Once that is granted, either at once or in
 * onRequestPermissionsResult, it reads the launch Intent. A text-only share first prompts for a
 * filename, while other shares go straight to dispatchShareAction. Only SEND and SEND_MULTIPLE
 * intents with extras start an import, which shows a spinner and runs a ShareImportTask.
 * onImportFinished dismisses the spinner, opens the splash screen with the Intent's action and
 * categories, and closes this screen.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;

import app.platform.ServiceLocator;

import com.gallavio.android.source.media.ShareImportTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import app.permissions.Permissions;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import java.util.ArrayList;

/**
 * Handles incoming shared content: asks for storage permissions when needed and
 * starts the import of the shared files.
 */
public class AndroidReceiveShare extends AppCompatActivity implements ScreenView {

    /**
     * Taken from the controller's source manager in startShareHandling, before any dialog or
     * import reads it.
     */
    private MessageLookup contentStorage;
    private AndroidDisplayManager sharePresenter;
    private Controller controller = null;
    /**
     * Spinner shown during an import; cleared in onImportFinished.
     */
    private ProgressDialog progressDialog;

    private void handleIncomingIntent(ScreenView view) {
        // Get all the info from the calling intent.
        Intent intent = getIntent();

        // Intents without extras, with a stream, or without EXTRA_TEXT skip the prompt; only
        // extras with text and no stream ask for a filename.
        if (intent.getExtras() == null
                || intent.getExtras().containsKey(android.content.Intent.EXTRA_STREAM)
                || !intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
            dispatchShareAction(intent, null, view);
        } else {
            Log.debug("AndroidReceiveShare", AndroidReceiveShare::getTextShareLogMessage);
            AndroidReceiveShare thisReceiveShare = this;
            // text share
            ServiceLocator.getDialogManager().showEditTextDialog(
                    view,
                    contentStorage.getString("share_filename"),
                    null,
                    false,
                    contentStorage.getString("dialog_ok"),
                    filename -> onFilenameEntered(view, intent, filename),
                    contentStorage.getString("dialog_cancel"),
                    thisReceiveShare::onFilenameCancelled);
        }
    }

    /**
     * Runs only after storage permission is granted and sets controller and contentStorage, which
     * the rest of the flow relies on.
     */
    private void startShareHandling() {
        controller = Controller.getInstance();
        contentStorage = controller.getSourceManager();
        sharePresenter = (AndroidDisplayManager) Controller.getInstance().getSyncManager();
        handleIncomingIntent(this);
    }

    private void onFilenameEntered(ScreenView view, Intent intent, String filename) {
        // Strips / : * ? " < > and |, so "a/b?.txt" becomes "ab.txt", and a name made only of
        // these characters becomes empty.
        String sanitized = filename.replaceAll("[\\/:*?\"<>|]", "");
        if (sanitized.equals("")) {
            // The user didn't insert a valid filename: show the error
            sharePresenter = (AndroidDisplayManager) Controller.getInstance().getSyncManager();
            sharePresenter.showToast(view, contentStorage.getString("share_error_empty_filename"));
        } else {
            // The filename was entered, we can continue with the import
            dispatchShareAction(intent, sanitized, view);
        }
    }

    private void onFilenameCancelled(String s) {
        // The user cancelled sharing: nothing to do, just exit
        finish();
    }

    //Start the import of the shared file
    private void startImport(Intent intent, ScreenView view, String filename) {
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(this, R.style.gallavio);
        String message;
        // SEND uses a single-item message; SEND_MULTIPLE shows the stream count, and with no
        // stream list it returns before any spinner or import starts.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            message = contentStorage.getString("receive_share_import_item");
        } else {
              ArrayList<Uri> imageUris =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris == null) {
                return;
            }
            message = contentStorage.getIndexedMessage("receive_share_import_items", imageUris.size());
        }
        // Show a loading spinner while copying files
        progressDialog = ProgressDialog.show(
                contextThemeWrapper, null, message, true, false);

        // The spinner above is indeterminate and not cancelable, so it stays until
        // onImportFinished dismisses it; filename is null for non-text shares.
        new ShareImportTask(this,
                controller,
                intent,
                view,
                filename
        ).execute();
    }

    /**
     * Starts the import when the intent is a send action carrying extras.
     * @param intent received intent to be handled
     * @param view screenView
     */
    private void dispatchShareAction(Intent intent, String filename, ScreenView view) {
        // A missing action, missing extras or another action does nothing and leaves the activity
        // open; otherwise startImport runs on the UI thread, where the spinner is created.
        if ((intent.getAction() != null)
                && (intent.getExtras() != null)
                && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {

            //handle file share
            runOnUiThread(
                    () -> startImport(
                            intent,
                            view,
                            filename
                    )
            );

        }
    }

    /**
     * Called when the import has finished: dismisses the progress dialog and shows
     * the splash screen.
     *
     * @param intent which triggered the import
     */
    public void onImportFinished(Intent intent) {
        ScreenNavigator navigator = controller.getSyncManager();

        // Exceptions from dismiss are swallowed, and the field is cleared either way.
        ProgressDialog currentSpinner = progressDialog;
        if(currentSpinner != null) {
            try {
                currentSpinner.dismiss();
            } catch(Exception ignored) {}
            progressDialog = null;
        }

        // Passes the original action and categories on to the splash screen before closing this
        // one.
        navigator.showScreenWithKeys(Controller.ScreenID.SPLASH_SCREEN_ID, intent.getAction(), intent.getCategories());
        // Now we can close this screen.
        navigator.closeScreen(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("AndroidReceiveShare", AndroidReceiveShare::getShareLogMessage);
        // When requestStorage returns true, handling waits for onRequestPermissionsResult.
        if (!Permissions.PermissionRequest.of(this).requestStorage()) {
            startShareHandling();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; the current storage permission alone decides between
        // continuing and showing the denied dialog.
        if(Permissions.PermissionChecker.of(this).hasStoragePermission()) {
            startShareHandling();
        } else  {
            Log.info("AndroidReceiveShare", AndroidReceiveShare::getPermissionWarningMessage);
            Permissions.PermissionRequest.of(this).showDeniedDialog(false);
        }
    }


    // Logging utils below

    private static String getTextShareLogMessage() {
        return "Text Share detected, we need to ask for the filename";
    }

    private static String getShareLogMessage() {
        return "Detected a share";
    }

    private static String getPermissionWarningMessage() {
        return "Storage permissions not granted. Going to show the warning popup";
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RECEIVE_SHARE_SCREEN_ID;
    }
}
