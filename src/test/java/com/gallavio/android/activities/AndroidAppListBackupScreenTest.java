package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Backing up the app list records the user's installed apps and shows the backup made. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAppListBackupScreenTest {

    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void backsUpTheInstalledAppsAndShowsTheBackup() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            install("org.example.notes", "Notes");
            install("org.example.maps", "Maps");
            // The user apps are these two and the app itself.
            AndroidAppListBackupScreen screen = ScreenRoute.<AndroidAppListBackupScreen>open(
                    Controller.ScreenID.APP_LIST_BACKUP_SCREEN, null).get();
            TextView last = screen.findViewById(R.id.snapshot_page_backup_subdescription);

            screen.findViewById(R.id.snapshot_backup).performClick();

            SignedInApp.await(() -> !last.getText().toString().startsWith("Last backup:  apps"), "the backup");
            assertTrue(last.getText().toString(), last.getText().toString().startsWith("Last backup: 3 apps, "));
        }
    }
}
