/*
 * Uploads a PDF and a text file, opens the files screen and waits until its FileListFragment holds
 * both. For each name in turn it taps the row and builds the item viewer from the intent the tap
 * started. It checks that the current pager page is a SingleItemFilePreviewFragment titled with
 * the file's name. Open must start an ACTION_VIEW intent and Info must show the details layout;
 * the viewer is then finished before the next file. The files helper finds the list fragment
 * either directly in the activity or one level down in a fragment's child manager.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.files.FileListFragment;

import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A cloud file tapped in the files screen (DocsScreen) opens in the item viewer, whose page for a
 * file with a preview (FileMediaType.createFragment) is SingleItemFilePreviewFragment: the file's
 * name with its type's icon; its Open hands the file to a viewer and its Info shows the file's
 * details (a PDF and a text file).
 */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewPageTest {

    @Test
    public void aTappedFileOpensOnItsPreviewPage() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("reader")) {
            app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            app.upload("file", "plan.txt", "text/plain", new byte[] {4, 5, 6});
            // The files screen is opened with no arguments.
            FragmentActivity docs = ScreenRoute.<FragmentActivity>open(Controller.ScreenID.DOCS_SCREEN, null).get();
            // files(docs) may be null until the fragment is attached; the null test comes first so
            // the second call does not throw.
            SignedInApp.await(() -> files(docs) != null && files(docs).getPresenter().getItemCount() == 2, "the files listed");
            RecyclerView list = files(docs).getView().findViewById(R.id.fullsource_gridview);
            for (String name : List.of("notes.pdf", "plan.txt")) {
                // Each row is awaited, since the second file's row may not be bound yet.
                SignedInApp.await(() -> ShownText.withText(list, name) != null, "the file's row");

                // Cleared before each tap so awaitNextStarted returns the viewer intent of this
                // tap alone.
                ScreenRoute.forgetStarted();
                ShownText.clickableAncestor(ShownText.withText(list, name)).performClick();
                Intent viewerIntent = ScreenRoute.awaitNextStarted();
                AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(viewerIntent).get();
                SourceHolderViewPager pager = viewer.findViewById(R.id.openitem_pager);
                SourceHolderFragment page = pager.getCurrentSourceHolderFragment();
                assertEquals(SingleItemFilePreviewFragment.class, page.getClass());
                assertEquals(name, ((android.widget.TextView) page.getView().findViewById(R.id.txtTitle)).getText().toString());

                ScreenRoute.forgetStarted();
                page.getView().findViewById(R.id.fileprev_btnopen).performClick();
                // Only the action is checked: Open hands the file on through an ACTION_VIEW
                // intent.
                assertEquals(Intent.ACTION_VIEW, ScreenRoute.awaitNextStarted().getAction());

                CloudPictures.tapBar(viewer, R.id.menuid_fragment_info);
                assertTrue("the file's details shown", page.getView().findViewById(R.id.openitem_layitemdetails).isShown());
                // Finishing the viewer returns to the files screen for the next name.
                viewer.finish();
            }
        }
    }

    /**
     * Searches the top-level fragments and one level of their child fragments only; a list nested
     * deeper is not found.
     */
    private static FileListFragment files(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileListFragment) {
                return (FileListFragment) f;
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof FileListFragment) {
                    return (FileListFragment) child;
                }
            }
        }
        // Null when no list is attached yet, which the wait above treats as not ready.
        return null;
    }
}
