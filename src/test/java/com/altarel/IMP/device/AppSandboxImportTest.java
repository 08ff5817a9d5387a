package com.altarel.IMP.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.Preferences;

/**
 * The story screens' media library: started as the editors start it (library, devices, refresh),
 * a file downloaded for a story is imported into the app's sandbox device and the library then
 * holds it as an item of that device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSandboxImportTest {

    @Test
    public void importedFileIsMovedIntoTheSandboxAndListedInTheLibrary() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // as the story editors start: the app first, then library and devices
        AppState.getInstance().setApplication((Application) app);
        // a run after the first: the featured-track list is still valid, so no server is asked
        Preferences.putBoolean("rta.cleaned.legacy.tracks", true);
        Preferences.putLong("rta.rec.expiry-date", System.currentTimeMillis() + 3600000L);
        MediaLibrary.init(app);
        DeviceManager.init(app);
        try {
            DeviceManager.getInstance().setRefreshing(true);
            AppSandboxDevice sandbox = (AppSandboxDevice) DeviceManager.getInstance().getAppSandboxDevice();
            assertEquals(Device.DEV_CONNECTED, sandbox.getState());

            File downloaded = new File(app.getCacheDir(), "download.tmp");
            try (FileOutputStream out = new FileOutputStream(downloaded)) {
                out.write(new byte[] { 1, 2, 3, 4 });
            }
            File target = new File(sandbox.getCacheDir(true), "beach.jpg");
            MediaItem item = new MediaItem();
            item.setMediaType(65536);
            item.setAssetUrl(URL.fromFile(target));
            sandbox.importFile(item, downloaded);

            assertFalse(downloaded.exists());
            assertEquals(4, target.length());
            String id = MediaScanner.getInstance().persistentIdForPath(target.getCanonicalPath());
            List<MediaItem> found = MediaLibrary.getInstance().queryItems(GroupQuery.forPersistentId(id, "app"));
            assertEquals(1, found.size());
            assertSame(item, found.get(0));
            assertEquals(Device.DEV_APP_SANDBOX, item.getDeviceTypeMask());
        } finally {
            DeviceManager.release();
            MediaLibrary.release();
        }
    }
}
