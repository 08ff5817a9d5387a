package app.mediasource;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.files.DocumentsSource;
import app.files.FileListFragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a source's list (the files screen) filters its items by, on the local database: a
 * search text (FilteredMediaSource's name criterion) must match with every word, in any case, with
 * LIKE wildcards typed by the user taken literally; a file type filter keeps the names ending in
 * one of its extensions.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceListRulesTest {

    @Test
    public void searchWordsAllMatchIgnoringCaseWildcardsAreLiteralAndTypeFiltersGoByExtension() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("rules")) {
            for (String name : new String[] {"notes.pdf", "budget 2024.xls", "50% off.txt", "500 things.txt"}) {
                app.upload("file", name, "application/octet-stream", new byte[] {1});
            }
            FragmentActivity docs = ScreenRoute.<FragmentActivity>open(Controller.ScreenID.DOCS_SCREEN, null).get();
            FileListFragment files = null;
            for (Fragment pager : docs.getSupportFragmentManager().getFragments()) {
                for (Fragment tab : pager.getChildFragmentManager().getFragments()) {
                    if (tab instanceof FileListFragment) {
                        files = (FileListFragment) tab;
                    }
                }
            }
            FileListFragment list = files;
            SignedInApp.await(() -> list.getPresenter().getItemCount() == 4, "the four files listed");

            assertEquals(1, found(list, "budget 2024", 1));
            assertEquals(0, found(list, "2024 notes", 0));
            assertEquals(1, found(list, "NOTES", 1));
            assertEquals(1, found(list, "50%", 1));
            assertEquals(2, found(list, "50", 2));

            list.getPresenter().onSearchQuery("");
            SignedInApp.await(() -> list.getPresenter().getItemCount() == 4, "the list without search");
            java.util.List<ExtensionsFilter> types = new java.util.ArrayList<>(
                    ((DocumentsSource) app.controller().getConnector().getSourceById(256)).getExtensionsFilters());
            ((FullSourceViewController) list.getPresenter()).filterByExtension(types.get(3)); // spreadsheets
            SignedInApp.await(() -> list.getPresenter().getItemCount() != 4, "the file type filter");
            assertEquals(1, list.getPresenter().getItemCount());
        }
    }

    /** How many files the list shows once the search text is applied (the list reloads off the main thread; each search starts from the full list). */
    private static int found(FileListFragment list, String text, int expected) throws InterruptedException {
        list.getPresenter().onSearchQuery("");
        SignedInApp.await(() -> list.getPresenter().getItemCount() == 4, "the list without search");
        list.getPresenter().onSearchQuery(text);
        long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
        while (list.getPresenter().getItemCount() != expected && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return list.getPresenter().getItemCount();
    }
}
