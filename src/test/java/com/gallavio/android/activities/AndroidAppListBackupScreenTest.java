package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Backing up the app list records the user's installed apps, shows the backup made and uploads the
 * backup file (an .appbk, imported into the files source) to the user's cloud files.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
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
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The user has accepted the terms and given an email, without which the app uploads nothing.
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            install("org.example.notes", "Notes");
            install("org.example.maps", "Maps");
            // The user apps are these two and the app itself.
            AndroidAppListBackupScreen screen = ScreenRoute.<AndroidAppListBackupScreen>open(
                    Controller.ScreenID.APP_LIST_BACKUP_SCREEN, null).get();
            TextView last = screen.findViewById(R.id.snapshot_page_backup_subdescription);

            screen.findViewById(R.id.snapshot_backup).performClick();

            SignedInApp.await(() -> !last.getText().toString().startsWith("Last backup:  apps"), "the backup");
            assertTrue(last.getText().toString(), last.getText().toString().startsWith("Last backup: 3 apps, "));
            SignedInApp.await(() -> ServerInput.answers(app, "media/file?action=get", ".appbk\""), "the backup file uploaded");
        }
    }
}
