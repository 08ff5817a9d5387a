package app.files;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The files screen (DocsScreen, opened from the main menu after the main screen's start): the main
 * screen's refresh of the enabled sources brings the files source (256) from the cloud, the list
 * (FileListFragment) shows the user's file as a row of the file media type, and a tapped row opens
 * the file in the item viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesScreenTest {

    @Test
    public void listsTheUsersFileAndOpensATappedOne() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("files")) {
            // The file reaches the cloud after the refresh the app's start runs.
            SignedInApp.await(FilesScreenTest::startRefreshDone, "the app start's refresh");
            app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            ScreenRoute.openMainScreen();
            FragmentActivity docs = ScreenRoute.<FragmentActivity>open(Controller.ScreenID.DOCS_SCREEN, null).get();
            FileListFragment files = null;
            for (Fragment pager : docs.getSupportFragmentManager().getFragments()) {
                for (Fragment tab : pager.getChildFragmentManager().getFragments()) {
                    if (tab instanceof FileListFragment) {
                        files = (FileListFragment) tab;
                    }
                }
            }
            RecyclerView list = files.getView().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> list.getAdapter().getItemCount() == 1, "the file in the list");
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
            View row = list.getChildAt(0);
            SignedInApp.await(row::isClickable, "the row bound");
            assertEquals("notes.pdf", ((android.widget.TextView) row.findViewById(R.id.two_lines_row_lbl_title)).getText().toString());

            ScreenRoute.forgetStarted();
            row.performClick();
            Intent opened = ScreenRoute.awaitNextStarted();
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(opened).get();
            java.lang.reflect.Field field = AndroidOpenItemScreen.class.getDeclaredField("presenter");
            field.setAccessible(true);
            StorageRecord item = ((OpenItemScreenController) field.get(viewer)).getCurrentItem();
            assertEquals("notes.pdf", item.getString(item.getFieldIndex("name")));
        }
    }

    /** Whether the refresh the app's start enqueues (PeriodicRefreshWork) has run: its worker started, and ended. */
    private static boolean startRefreshDone() {
        try {
            List<WorkInfo> works = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag("PeriodicRefreshWork").get();
            return Controller.getInstance().getNotifier().getOrDefault("STORE_KEY_BACKGROUND_REFRESH_WORKING", Boolean.class, false)
                    && works.stream().noneMatch(work -> work.getState() == WorkInfo.State.RUNNING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
