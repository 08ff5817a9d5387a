package mediasync;

import android.content.Context;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode;

import app.sync.refresh.RefreshablePlugin;
import app.wiring.AppFactory;

/**
 * Scans the device's media into the gallery source (id 2048). AndroidMainScreen runs it off the
 * main thread on every start; run blocks until the scan is done. Only the standard backup imports
 * (and so uploads) new items. With the custom backup the user picks what goes up, and with no
 * backup mode chosen new items wait for that choice, as the first sync leaves them
 * (BackupImporter): they go to the excluded table, as the unprotected-items scan puts them.
 */
public class MediaSyncRunner {

    private final Context context;

    public MediaSyncRunner(Context context) {
        this.context = context;
    }

    public void run() throws Exception {
        RefreshablePlugin gallery = AppInitializer.getInstanceCompat(context).getController()
                .getConnector().getSourceById(2048);
        MediaScannerOptions options = new MediaScannerOptions();
        if (AppFactory.createDefaultController(AppFactory.getCustomization()).backupMode() != BackupMode.STANDARD) {
            options.excludeAllNewItems = true;
            options.checkExcludedMetadataIntegrity = true;
        }
        gallery.getFilter().scan(options).blockingAwait();
    }
}
