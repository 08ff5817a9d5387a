/*
 * Shows the app-list backup page on top of SnapshotBackupActivity, with an
 * AppListSnapshotController as its view model. updateUi fills the backup and restore texts from
 * the view model's running state and its last backup info. When a restore finishes, a single-item
 * picker opens, limited to "appbk" files. When an app-list snapshot result arrives on the UI event
 * stream, progress is dismissed and the snapshot is passed in a Bundle to the app-list restore
 * screen. No runtime permission is asked for before or after a backup.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.AppListSnapshotController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.controller.SnapshotController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.util.StringUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import messages.ErrorMessages;
import messages.MessageLookup;

import java.util.HashMap;

/**
 * Activity class for the Application List backup screen
 */
public class AndroidAppListBackupScreen extends SnapshotBackupActivity {

    @Override
    protected void onBackupFinished() {
        // Nothing to do, no extra permissions needed
    }

    @Override
    protected void onRestoreFinished() {
        MessageLookup messageLookup = Controller.getInstance().getSourceManager();
        
        // The picker is set up for one file only, with the done action, title and empty-state
        // strings taken from the same message lookup.
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = messageLookup.getString("sms_pick_backup_action");
        String title = messageLookup.getString("sms_pick_backup_title");
        String titleSelected = messageLookup.getString("sms_pick_backup_title_selected");
        // The picker calls this with the number of selected items; for example, 0 selected gives
        // title and 2 selected gives titleSelected.
        config.pageTitleSupplier = (selectedItems) -> chooseTitle(title, titleSelected, selectedItems);
        config.isSingleItem = true;
        // Only files with the "appbk" extension are offered, so the user can't pick another kind
        // of backup here.
        config.extensionsFilter = new ExtensionsFilter("", 0, "appbk");
        config.emptyViewTitle = messageLookup.getString("sms_pick_backup_empty_title");
        config.emptyViewMessage = messageLookup.getString("sms_pick_backup_empty_message");
        config.emptyViewIcon = 2131231339;

        // The picker configuration and the refreshable id reach the picker screen through this map
        // under fixed keys.
        HashMap<String, Object> listenerConfig = new HashMap<String, Object>();
        listenerConfig.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        listenerConfig.put("AndroidPickItemsFromSource_refreshableId", 256);

        // The result is requested with code 6, and this activity receives it.
        Controller.getInstance().getSyncManager().showScreenForResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, listenerConfig, 6, this);
    }

    /**
     * Returns title only when the count is exactly 0, and titleSelected for any other count such
     * as 1; the Integer is unboxed, so the count must not be null.
     */
    private static String chooseTitle(String title, String titleSelected, Integer items) {
        return items == 0 ? title : titleSelected;
    }

    @Override
    protected void bindEvents(Observable<SnapshotController.SnapshotResult> uiEvents) {
        // The base class bindings stay in place. This adds a subscription that only sees
        // AppListSnapshotResult events, held by the lifecycle disposable container, with errors
        // passed to RxUtils.LOG_ERROR.
        super.bindEvents(uiEvents);
        getLifecycleDisposable().add(uiEvents.ofType(AppListSnapshotController.AppListSnapshotResult.class)
                .subscribe(this::onSnapshotSelected, RxUtils.LOG_ERROR));
    }

    private void onSnapshotSelected(AppListSnapshotController.AppListSnapshotResult result) throws Exception {
        // Progress is dismissed before the restore screen opens, so no progress indicator is left
        // over this page.
        dismissAllProgress();
        openRestoreScreen(result.getSnapshot());
   }

    private void openRestoreScreen(AppListSnapshot snapshot) {
        Bundle extras = new Bundle();
        // This key is the one AndroidAppListRestoreScreen reads in onStart, and the snapshot
        // travels as a Serializable.
        extras.putSerializable("PARAM_RESTORE_APPLICATIONS", snapshot);
        Controller.getInstance().getSyncManager().showScreenBundle(Controller.ScreenID.APP_LIST_RESTORE_SCREEN, extras);
    }

    @Override
    protected boolean hasPermissions() {
        // The app list needs no runtime permission, so this check always passes.
        return true;
    }

    @Override
    protected void updateUi(SnapshotController viewModel) {
        MessageLookup messageLookup = Controller.getInstance().getSourceManager();
        boolean autobackupEnabled = viewModel.isRunning();
        // isRunning picks the auto_on or auto_off message keys for both the description and the
        // subdescription.
        String backupDescription = autobackupEnabled ? "applist_backup_page_backup_description_auto_on" : "applist_backup_page_backup_description_auto_off";
        String backupSubdescription = autobackupEnabled ? "applist_backup_page_backup_subdescription_auto_on" : "applist_backup_page_backup_subdescription_auto_off";
        SnapshotBackupInfo backupInfo = viewModel.getBackupInfo();
        String unbrandedSubdescription = ErrorMessages.getBrandedMessage(messageLookup, backupSubdescription);
        // With no backup info, the date and the item count are empty strings, so both placeholders
        // are removed rather than left as literal text.
        String backupDate = backupInfo != null ? formatDate(backupInfo.getTimestamp()) : "";
        String backupItems = backupInfo != null ? String.valueOf(backupInfo.getItems()) : "";
        // The placeholders are replaced in the already branded text. For example, with 42 items,
        // "${ITEMS}" becomes "42", and "${DATE}" becomes the formatted timestamp.
        unbrandedSubdescription = StringUtils.replaceAll(unbrandedSubdescription, "${DATE}", backupDate);
        String brandedDescription = StringUtils.replaceAll(unbrandedSubdescription, "${ITEMS}", backupItems);
        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(ErrorMessages.getBrandedMessage(messageLookup, backupDescription));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(brandedDescription);
        ((TextView) findViewById(R.id.snapshot_page_restore_description)).setText(messageLookup.getString("applist_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription)).setText(messageLookup.getString("applist_backup_page_restore_subdescription"));
    }

    @Override
    protected SnapshotController createViewModel() {
        return new AppListSnapshotController(this, actionSubject);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_BACKUP_SCREEN;
    }
}
