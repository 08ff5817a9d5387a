/*
 * Settings view for the contacts sync source. The constructor subscribes to the shared contacts
 * sync status and moves each update to the main thread, where updateStatus shows or hides the
 * progress bar and picks one of three description texts. Turning the toggle on or off starts or
 * stops the registry's sync scheduler, and enableSync also schedules one contact sync. A
 * permission result either enables sync, shows a toast when the system wants a rationale, or asks
 * again with the snackbar text. onDetach releases the status subscription.
 */
package com.gallavio.android.source.contact;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactsImportFlow;
import com.gallavio.android.activities.settings.DetailedSourceSettingsView;
import com.gallavio.client.controller.Controller;
import com.gallavio.contacts.sync.ContactItem;
import com.gallavio.contacts.sync.ContactSyncSourceFactory;
import com.gallavio.contacts.sync.SyncSource;
import com.gallavio.contacts.work.ContactsSyncStatus;
import com.gallavio.contacts.work.ContactsSyncStatusHolder;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import app.permissions.Permissions;

import app.screen.ScreenKey;

import app.screen.ScreenView;

import app.sync.config.SyncRegistry;

import com.gallavio.contacts.work.ContactsSyncScheduler;

import io.reactivex.disposables.Disposable;

import schedulers.MainThreadScheduler;

/**
 * Supports Contacts sync settings
 */
public class ContactSourceSettings extends DetailedSourceSettingsView {

    /**
     * Made in the constructor and held so that onDetach can release it; while it lives, status
     * updates keep reaching this view.
     */
    private final Disposable statusSubscription;

    public ContactSourceSettings(Activity activity) {
        super(activity);
        statusSubscription = subscribeToStatus();
    }

    private Disposable subscribeToStatus() {
        // observeOn moves delivery to the main thread because updateStatus changes views; errors
        // go to RxUtils.LOG_ERROR instead of reaching the caller.
        return ContactsSyncStatusHolder.getInstance().observeStatus().observeOn(MainThreadScheduler.mainThread()).subscribe(status -> this.updateStatus(status), RxUtils.LOG_ERROR);
    }

    private void updateStatus(ContactsSyncStatus status) {
        // Only Running counts as in progress; every other status takes the idle branch.
        boolean inProgress = ContactsSyncStatus.Running.equals(status);
        final TextView lblDescExtended = (TextView) findViewById(R.id.sourcebasicsettings_lblDescExtended);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.sourcebasicsettings_progress);
        if (inProgress) {
            progress.setVisibility(View.VISIBLE);
            lblDescExtended.setText(strings2.getPairMessage("source_sync_in_progress", getSourceTag()));
        } else {
            progress.setVisibility(View.GONE);
            // When idle, the text depends on isSyncAllowed: "in sync" with the item count, or "not
            // in sync".
            if (isSyncAllowed()) {
                lblDescExtended.setText(strings2.getIndexedMessage("source_is_in_sync", getSourceTag(), getItemsCount()));
            } else {
                lblDescExtended.setText(strings2.getPairMessage("source_not_in_sync", getSourceTag()));
            }
        }
    }

    @Override
    protected void onToggledOff() {
        SyncRegistry.getInstance().getSyncScheduler().stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dispose the status stream after the base class detaches, so no later status reaches the
        // detached views.
        RxUtils.disposeDisposableAndNull(statusSubscription);
    }

    @Override
    protected void onToggledOn() {
        SyncRegistry.getInstance().getSyncScheduler().start(true);
    }

    @Override
    protected String getPermissionGroup() {
        // Contacts permission group handed to the base class for its permission request.
        return Manifest.permission_group.CONTACTS;
    }

    @Override
    protected String getSnackBarText() {
        final Controller controller = Controller.getInstance();
        return controller.getSourceManager().getLanguage("permissions_snackbar_message_contacts");
    }

    @Override
    protected ScreenKey getSourceIcon() {
        return new ScreenKey(2131231009);
    }

    @Override
    protected String getToastText() {
        final Controller controller = Controller.getInstance();
        return controller.getSourceManager().getLanguage("permissions_toast_message_contacts");
    }

    @Override
    protected void setupResetButton() {
        // The import button is set up only when contacts import is enabled; otherwise it keeps the
        // layout's visibility. The base reset button is set up in both cases.
        if (services.isContactsImportEnabled()) {
            Button importbtn = (Button) findViewById(R.id.sourcebasicsettings_importbtn);
            importbtn.setText(AppInitializer.getInstanceCompat(getContext()).getLocalization().getLanguage("import_button_title"));
            importbtn.setOnClickListener(new ImportButtonListener(activity));
            importbtn.setVisibility(View.VISIBLE);
        }
        super.setupResetButton();
    }

    /**
     * Holds the activity it was built with; onClick casts it to ScreenView, so that activity must
     * implement ScreenView or the cast throws.
     */
    private class ImportButtonListener implements View.OnClickListener {
        Activity activity;

        ImportButtonListener(Activity activity) {
            this.activity = activity;
        }

        public void onClick(View view) {
            new ContactsImportFlow(activity).start((ScreenView)activity);
        }
    }

    @Override
    protected SyncSource<ContactItem> createSyncSource(Activity activity) {
        // The sync source is built from the application context, not the activity itself.
        return ContactSyncSourceFactory.create(activity.getApplicationContext());
    }

    @Override
    protected String getSourceTag() {
        return "contacts";
    }

    @Override
    public void enableSync() {
        super.enableSync();
        // After the base class enables sync, one contact sync is scheduled straight away.
        ContactsSyncScheduler.create(getContext()).scheduleSingleSync();
    }

    @Override
    public void onPermissionResult(int stringResourceId, int[] results) {
        // Neither argument is read; the contacts permission is checked again directly.
        final Permissions.PermissionChecker permissionChecker = Permissions.PermissionChecker.of(getContext());
        boolean permissionGranted = permissionChecker.hasContactsPermission();
        if (permissionGranted) {
            enableSync();
        } else {
            // The platform returns true when the permission was denied before and a rationale
            // should be shown: that case gets a toast, any other denial asks again with the
            // snackbar text.
            boolean mustShowToastMsg = activity.shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS");
            if (mustShowToastMsg) {
                Toast.makeText(activity,
                        getToastText(),
                        Toast.LENGTH_LONG).show();
            } else {
                requestPermission(getSnackBarText());
            }
        }
    }
}
