package app.media3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The music's selective upload: the selective upload screen the app opens for the music source
 * shows its SelectiveUploadActivity fragment, which scans the device's music (new items go to the
 * source's excluded table, for the user to pick) and lists it; the track picked and uploaded (Upload
 * selected, in the selection mode's menu, which shows no item that does nothing) ends up on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class SelectiveUploadActivityTest {

    @Test
    public void scansAndListsTheDevicesMusicForUpload() throws Exception {
        SignedInApp.startWorkManager();
        FakeMediaStore store = FakeMediaStore.install();
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "audio/mpeg", 1_600_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            Controller.getInstance().getSyncManager().showScreenForItem(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID,
                    Controller.getInstance().getConnector().getSourceById(512));
            FragmentActivity screen = (FragmentActivity) ScreenRoute.start(ScreenRoute.awaitNextStarted()).get();
            SelectiveUploadActivity fragment = (SelectiveUploadActivity)
                    screen.getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            // The screen's scan runs on a background thread; the list reloads when it ends.
            long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
            while (fragment.getPresenter().getItemCount() == 0 && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, fragment.getPresenter().getItemCount());
            RecyclerView grid = fragment.getView().findViewById(R.id.fullsource_gridview);
            assertEquals(1, grid.getAdapter().getItemCount());

            // The user picks the track by its row (showing its title) and uploads it.
            SignedInApp.await(() -> ShownText.withText(grid, "song") != null, "the track's row");
            ShownText.clickableAncestor(ShownText.withText(grid, "song")).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, fragment.getPresenter().getSelectedCount());
            Menu mode = ((AndroidSelectiveUploadScreen) screen).getActionMode().getMenu();
            List<Integer> shown = new ArrayList<>();
            for (int i = 0; i < mode.size(); i++) {
                if (mode.getItem(i).isVisible()) {
                    shown.add(mode.getItem(i).getItemId());
                }
            }
            assertTrue(shown.contains(R.id.menuid_selectiveupload_upload));
            assertTrue(shown.toString(), new HashSet<>(shown).size() == shown.size() && List.of(R.id.menuid_multiselect_selectall,
                    R.id.menuid_multiselect_selectnone, R.id.menuid_selectiveupload_upload).containsAll(shown));
            mode.performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
            SignedInApp.await(() -> ServerInput.answers(app, "media?action=get", "song.mp3"), "the track on the server");
        }
    }
}
