package mediasync;

import android.content.Context;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.scanner.MediaScannerOptions;

import app.sync.refresh.RefreshablePlugin;

/**
 * Scans the device's media into the gallery source (id 2048). AndroidMainScreen runs it off the
 * main thread on every start; run blocks until the scan is done.
 */
public class MediaSyncRunner {

    private final Context context;

    public MediaSyncRunner(Context context) {
        this.context = context;
    }

    public void run() throws Exception {
        RefreshablePlugin gallery = AppInitializer.getInstanceCompat(context).getController()
                .getConnector().getSourceById(2048);
        gallery.getFilter().scan(new MediaScannerOptions()).blockingAwait();
    }
}
