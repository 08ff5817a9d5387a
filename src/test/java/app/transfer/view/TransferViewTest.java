package app.transfer.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The transfer view on the main screen's highlights tab shows the state of the uploads: after a
 * failed upload its card says "Upload failed" with the number of items; the card's Retry button
 * runs the upload again and the item reaches the server. The upload fails because the server can't
 * be reached (an outage).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class TransferViewTest {

    @Test
    public void theUploadCardShowsTheFailureAndRetries() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.server.stop();
            PickedDocuments.pick(Robolectric.buildActivity(DocsScreen.class).setup().get(), "notes.txt", "hello".getBytes());
            SignedInApp.awaitWork(UploadWorker.class.getName());

            AndroidMainScreen screen = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            SignedInApp.await(() -> {
                TextView title = screen.findViewById(R.id.transferview_title);
                return title != null && title.isShown() && "Upload failed".contentEquals(title.getText());
            }, "the failed upload card");
            assertEquals("1 item waiting for a connection", ((TextView) screen.findViewById(R.id.transferview_details)).getText().toString());

            // The server is back; the user taps Retry on the card.
            app.server.start();
            View retry = screen.findViewById(R.id.transferview_control_button_retry);
            assertEquals(View.VISIBLE, retry.getVisibility());
            retry.performClick();
            SignedInApp.await(() -> PickedDocuments.uploadStatus(app, "notes.txt") == 2L, "the retried upload");
        }
    }
}
