/*
 * Shows and drives the text-message backup and restore page. The snapshot controller made in
 * createViewModel, an SMSSnapshotController bound to actionSubject, supplies the state that
 * updateUi renders: a description chosen by whether auto backup runs, and a subdescription filled
 * with the last backup's date and item count. After a restore finishes, the screen opens the item
 * picker, set up to choose one SMS backup file. After a backup finishes, it asks for the SMS
 * permission that hasPermissions checks.
 */
package com.gallavio.android.activities;

import android.widget.TextView;

import com.gallavio.android.controller.SMSSnapshotController;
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

/**
 * Backup screen for the device's text messages, started for SMS_BACKUP_SCREEN. Like the call log
 * screen, it depends on the SMS permission.
 */
public class AndroidSmsBackupScreen extends SnapshotBackupActivity {

    @Override
    protected void onBackupFinished() {
        // The SMS permission, the one hasPermissions checks, is requested once a backup ends.
        Permissions.PermissionRequest.of(this).requestSms();
    }

    /**
     * Same picker setup as the call log screen, but only "smsbk" backup files are listed and one
     * can be picked.
     */
    @Override
    protected void onRestoreFinished() {
        // Every label and title on the picker is looked up by key in the source manager's
        // messages.
        MessageLookup messageLookup = Controller.getInstance().getSourceManager();

        AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
        config.doneActionMessage = messageLookup.getString("sms_pick_backup_action");
        String title = messageLookup.getString("sms_pick_backup_title");
        String titleSelected = messageLookup.getString("sms_pick_backup_title_selected");
        // The picker's title follows the selection count: with 0 items selected it shows title,
        // and with 2 it shows titleSelected.
        config.pageTitleSupplier = (selectedItems) -> chooseTitle(title, titleSelected, selectedItems);
        config.isSingleItem = true;
        config.extensionsFilter = new ExtensionsFilter("", 0, "smsbk");
        config.emptyViewTitle = messageLookup.getString("sms_pick_backup_empty_title");
        config.emptyViewMessage = messageLookup.getString("sms_pick_backup_empty_message");
        config.emptyViewIcon = 2131231339;

        // The config object and the refreshable id are handed to the picker screen inside this
        // map, under these keys.
        HashMap<String, Object> listenerConfig = new HashMap<String, Object>();
        listenerConfig.put("AndroidPickItemsFromSourcerequestConfiguration", config);
        listenerConfig.put("AndroidPickItemsFromSource_refreshableId", 256);

        // Opens the picker screen for a result, passing it the map and this activity.
        Controller.getInstance().getSyncManager().showScreenForResult(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, listenerConfig, 6, this);
    }

    private static String chooseTitle(String title, String titleSelected, Integer items) {
        // Any count other than zero picks the selected title, not only a count of one.
        return items == 0 ? title : titleSelected;
    }

    @Override
    protected boolean hasPermissions() {
        return Permissions.PermissionChecker.of(this).hasSmsPermission();
    }

    @Override
    protected void updateUi(SnapshotController viewModel) {
        MessageLookup messageLookup = Controller.getInstance().getSourceManager();
        // A running snapshot controller counts as auto backup being on, which picks the _auto_on
        // keys for both texts.
        boolean autobackupEnabled = viewModel.isRunning();
        String backupDescription = autobackupEnabled ? "sms_backup_page_backup_description_auto_on" : "sms_backup_page_backup_description_auto_off";
        String backupSubdescription = autobackupEnabled ? "sms_backup_page_backup_subdescription_auto_on" : "sms_backup_page_backup_subdescription_auto_off";
        SnapshotBackupInfo backupInfo = viewModel.getBackupInfo();
        // Branding is applied to the template before its placeholders are replaced, so ${DATE} and
        // ${ITEMS} are looked for in the branded text.
        String unbrandedSubdescription = ErrorMessages.getBrandedMessage(messageLookup, backupSubdescription);
        // With no backup info, both placeholders become empty strings. With info for 42 items,
        // ${ITEMS} becomes "42" and ${DATE} becomes the formatted timestamp.
        String backupDate = backupInfo != null ? formatDate(backupInfo.getTimestamp()) : "";
        String backupItems = backupInfo != null ? String.valueOf(backupInfo.getItems()) : "";
        unbrandedSubdescription = StringUtils.replaceAll(unbrandedSubdescription, "${DATE}", backupDate);
        String brandedDescription = StringUtils.replaceAll(unbrandedSubdescription, "${ITEMS}", backupItems);
        ((TextView) findViewById(R.id.snapshot_page_backup_description)).setText(ErrorMessages.getBrandedMessage(messageLookup, backupDescription));
        ((TextView) findViewById(R.id.snapshot_page_backup_subdescription)).setText(brandedDescription);
        ((TextView) findViewById(R.id.snapshot_page_restore_description)).setText(messageLookup.getString("sms_backup_page_restore_description"));
        ((TextView) findViewById(R.id.snapshot_page_restore_subdescription)).setText(messageLookup.getString("sms_backup_page_restore_subdescription"));
    }

    @Override
    protected SnapshotController createViewModel() {
        // The view model shares actionSubject with this activity.
        return new SMSSnapshotController(this, actionSubject);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SMS_BACKUP_SCREEN;
    }
}
