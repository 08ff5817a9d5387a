package app.transfer.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.localimport.LocalImportTest;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The transfer view on the main screen's highlights tab shows the state of the uploads: after a
 * failed upload its card says "Upload failed" with the number of items; the card's Retry button
 * runs the upload again and the item reaches the server. The upload fails because the user has
 * given no email yet (the sign-in marks it pending).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class TransferViewTest {

    @Test
    public void theUploadCardShowsTheFailureAndRetries() throws Exception {
        SignedInApp.startWorkManager();
        Robolectric.buildContentProvider(LocalImportTest.PickedDocuments.class).create("picked.documents");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.post("profile/properties?action=set",
                    "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt").toPath(), "hello".getBytes());
            ActivityController<DocsScreen> docs = Robolectric.buildActivity(DocsScreen.class).setup();
            shadowOf(docs.get()).clickMenuItem(R.id.menuid_fullsource_upload);
            Intent picker = shadowOf(docs.get()).getNextStartedActivityForResult().intent;
            shadowOf(docs.get()).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://picked.documents/notes.txt")));
            SignedInApp.awaitWork(UploadWorker.class.getName());

            AndroidMainScreen screen = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            SignedInApp.await(() -> {
                TextView title = screen.findViewById(R.id.transferview_title);
                return title != null && title.isShown() && "Upload failed".contentEquals(title.getText());
            }, "the failed upload card");
            assertEquals("1 item waiting for a connection", ((TextView) screen.findViewById(R.id.transferview_details)).getText().toString());

            // The user gives the email, then taps Retry on the card.
            app.controller().getConfiguration().setEmailRequestPending(false);
            View retry = screen.findViewById(R.id.transferview_control_button_retry);
            assertEquals(View.VISIBLE, retry.getVisibility());
            retry.performClick();

            Table files = app.controller().getConnector().getSourceById(256).getActiveTable();
            SignedInApp.await(() -> uploadStatus(files) == 2L, "the retried upload");
        }
    }

    private static long uploadStatus(Table files) {
        StorageRecord item = MediaMetadataUtils.findItemByName("notes.txt", files);
        return item.getLong(item.getColumnIndex("upload_content_status"));
    }
}
