/*
 * Shows the call-log backup page on SnapshotBackupActivity, with a CallLogSnapshotController as
 * its view model. Unlike the app-list page, the permission check requires call-log permission, and
 * a finished backup requests that permission. When a restore finishes, a single-item picker opens,
 * limited to "callbk" files. updateUi fills the backup texts from the view model's state and last
 * backup info, and hides the restore subdescription.
 */
package com.gallavio.android.activities;

import android.view.View;
import android.widget.TextView;

import com.gallavio.android.controller.CallLogSnapshotController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.controller.SnapshotController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.permissions.Permissions;

import messages.ErrorMessages;
import messages.MessageLookup;

import java.util.HashMap;

public class AndroidCallLogBackupScreen extends SnapshotBackupActivity {

    @Override
    protected void onBackupFinished() {
        // Asks for call-log permission once a backup has finished; hasPermissions reports whether
        // it has been granted.
        Permissions.PermissionRequest.of(this).requestCallLog();
    }

    @Override
    protected void onRestoreFinished() {
        MessageLookup messageLookup = Controller.getInstance().getSourceManager();
        
        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = messageLookup.getString("sms_pick_backup_action");
        String title = messageLookup.getString("sms_pick_backup_title");
        String titleSelected = messageLookup.getString("sms_pick_backup_title_selected");
        // The picker passes the selected count; for example, 0 gives title and 1 gives
        // titleSelected.
        config.pageTitleSupplier = (selectedItems) -> chooseTitle(title, titleSelected, selectedItems);
        config.isSingleItem = true;
        // Only files with the "callbk" extension are listed, so backups of other kinds can't be
        // chosen here.
        config.extensionsFilter = new ExtensionsFilter("", 0, "callbk");
        config.emptyViewTitle = messageLookup.getString("sms_pick_backup_empty_title");
        config.emptyViewMessage = messageLookup.getString("sms_pick_backup_empty_message");
        config.emptyViewIcon = 2131231339;

        HashMap<String, Object> listenerConfig = new HashMap<String, Object>();
        listenerConfig.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        listenerConfig.put("AndroidPickItemsFromSource_refreshableId", 256);

        // The picker is opened for a result with request code 6, and this activity receives that
        // result.
        Controller.getInstance().getSyncManager().showScreenForResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, listenerConfig, 6, this);
    }

    /**
     * The title switches only at zero: a count of 0 returns title, and any other count returns
     * titleSelected.
     */
    private static String chooseTitle(String title, String titleSelected, Integer items) {
        return items == 0 ? title : titleSelected;
    }

    @Override
    protected boolean hasPermissions() {
        // True only when the call-log permission has been granted.
        return Permissions.PermissionChecker.of(this).hasCallLogPermission();
    }

    @Override
    protected void updateUi(SnapshotController viewModel) {
        MessageLookup messageLookup = Controller.getInstance().getSourceManager();
        boolean autobackupEnabled = viewModel.isRunning();
        // isRunning selects the auto_on or auto_off keys for both backup texts.
        String backupDescription = autobackupEnabled ? "call_log_page_backup_description_auto_on" : "call_log_page_backup_description_auto_off";
        String backupSubdescription = autobackupEnabled ? "call_log_page_backup_subdescription_auto_on" : "call_log_page_backup_subdescription_auto_off";
        SnapshotBackupInfo backupInfo = viewModel.getBackupInfo();
        String unbrandedSubdescription = ErrorMessages.getBrandedMessage(messageLookup, backupSubdescription);
        // With no backup info, both placeholders are replaced by empty strings.
        String backupDate = backupInfo != null ? formatDate(backupInfo.getTimestamp()) : "";
        String backupItems = backupInfo != null ? String.valueOf(backupInfo.getItems()) : "";
        // The date is filled in first and the item count second, both in the branded text; for
        // example, 7 items turns "${ITEMS}" into "7".
        unbrandedSubdescription = StringUtils.replaceAll(unbrandedSubdescription, "${DATE}", backupDate);
        String brandedDescription = StringUtils.replaceAll(unbrandedSubdescription, "${ITEMS}", backupItems);
        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(ErrorMessages.getBrandedMessage(messageLookup, backupDescription));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(brandedDescription);
        ((TextView) findViewById(R.id.snapshot_page_restore_description)).setText(messageLookup.getString("callog_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription)).setVisibility(View.GONE);
    }

    @Override
    protected SnapshotController createViewModel() {
        return new CallLogSnapshotController(this, actionSubject);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CALL_LOG_BACKUP_SCREEN;
    }
}
