package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.files.FileListFragment;

import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A cloud file tapped in the files screen (DocsScreen) opens in the item viewer, whose page for a
 * file with a preview (FileMediaType.createFragment) is SingleItemFilePreviewFragment: the file's
 * name with its type's icon.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewPageTest {

    @Test
    public void aTappedFileOpensOnItsPreviewPage() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("reader")) {
            app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            FragmentActivity docs = ScreenRoute.<FragmentActivity>open(Controller.ScreenID.DOCS_SCREEN, null).get();
            SignedInApp.await(() -> files(docs) != null && files(docs).getPresenter().getItemCount() == 1, "the file listed");
            RecyclerView list = files(docs).getView().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> ShownText.withText(list, "notes.pdf") != null, "the file's row");

            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(list, "notes.pdf")).performClick();
            Intent viewerIntent = ScreenRoute.awaitNextStarted();
            FragmentActivity viewer = ScreenRoute.<FragmentActivity>start(viewerIntent).get();
            SourceHolderViewPager pager = viewer.findViewById(R.id.openitem_pager);
            SourceHolderFragment page = pager.getCurrentSourceHolderFragment();
            assertEquals(SingleItemFilePreviewFragment.class, page.getClass());
            assertEquals("notes.pdf", ((android.widget.TextView) page.getView().findViewById(R.id.txtTitle)).getText().toString());
        }
    }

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
        return null;
    }
}
