/*
 * Uploads two files, opens the docs screen and waits until its files fragment lists both.
 * Expanding the search box must start the search screen, the files-and-audio variant, whose own
 * list also starts with two items. Typing "note" must narrow it to one row titled notes.pdf.
 * Typing "holiday" must narrow it to none, with the empty search title shown and the files
 * source's placeholder title absent. The files helper finds the list fragment, looking one level
 * into child fragment managers for screens that host it in a pager.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.files.FileListFragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search: the files screen's search box opens the search screen for the files source
 * (AndroidDisplayManager.showSearchScreen), and the text typed there filters the source's own list,
 * read from the local database, down to the matching file; a text that matches nothing shows the
 * empty search view, not the source's "no files yet".
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    @Test
    public void typedTextListsTheMatchingFilesOnly() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("seeker")) {
            app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            app.upload("file", "budget.xls", "application/vnd.ms-excel", new byte[] {4, 5, 6});
            FragmentActivity docs = ScreenRoute.<FragmentActivity>open(Controller.ScreenID.DOCS_SCREEN, null).get();
            // files(docs) is checked for null first, because polling can begin before the fragment
            // is attached.
            SignedInApp.await(() -> files(docs) != null && files(docs).getPresenter().getItemCount() == 2, "both files listed");

            ScreenRoute.forgetStarted();
            ((SearchView) docs.findViewById(R.id.searchView)).setIconified(false);
            AndroidSearchScreen search = ScreenRoute.<AndroidSearchScreen>start(ScreenRoute.awaitNextStarted()).get();
            assertEquals(AndroidSearchScreenFilesAndAudio.class, search.getClass());
            FileListFragment results = files(search);
            // The search screen starts from the unfiltered list of both files.
            SignedInApp.await(() -> results.getPresenter().getItemCount() == 2, "the search screen's list");

            ((SearchView) search.findViewById(R.id.searchView)).setQuery("note", false);
            SignedInApp.await(() -> results.getPresenter().getItemCount() == 1, "the search result");
            RecyclerView list = results.getView().findViewById(R.id.fullsource_gridview);
            // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its rows, so
            // the first row can be read.
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
            TextView title = list.getChildAt(0).findViewById(R.id.two_lines_row_lbl_title);
            SignedInApp.await(() -> title.getText().length() > 0, "the result's row bound");
            assertEquals("notes.pdf", title.getText().toString());

            ((SearchView) search.findViewById(R.id.searchView)).setQuery("holiday", false);
            // Both waits are needed, because the count can reach zero before the empty view's
            // title is among the shown text.
            SignedInApp.await(() -> results.getPresenter().getItemCount() == 0, "no result");
            SignedInApp.await(() -> ShownText.of(search).contains(search.getString(R.string.search_empty_title)), "the empty search view");
            assertFalse(ShownText.of(search).contains(search.getString(R.string.source_placeholder_fullview_title__files)));
        }
    }

    /** The files list shown by the activity (directly or inside its pager). */
    private static FileListFragment files(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileListFragment) {
                return (FileListFragment) f;
            }
            // Only one level of child fragments is searched; a list nested deeper gives null.
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof FileListFragment) {
                    return (FileListFragment) child;
                }
            }
        }
        // Callers poll on this, so null simply means the list is not there yet.
        return null;
    }
}
