package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A document the user picked on the files screen, still only on the device (no preview yet: the new
 * user's uploads wait for her terms), tapped there, opens in the item viewer on its file page
 * (FileMediaType.createFragment: FileSourceHolderFragment), which shows its name and details in its
 * info panel and its type's icon on its cover (file_thumbnail_view).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPageTest {

    @Test
    public void aDocumentOpensWithItsNameDetailsAndIcon() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("documents")) {
            FragmentActivity docs = ScreenRoute.<FragmentActivity>open(Controller.ScreenID.DOCS_SCREEN, null).get();
            PickedDocuments.pick(docs, "report.pdf", new byte[] {1, 2, 3});
            SignedInApp.await(() -> ShownText.withText(docs.getWindow().getDecorView(), "report.pdf") != null, "the document's row");
            RecyclerView list = docs.findViewById(R.id.fullsource_gridview);

            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(list, "report.pdf")).performClick();
            FragmentActivity viewer = ScreenRoute.<FragmentActivity>start(ScreenRoute.awaitNextStarted()).get();
            SourceHolderFragment page = ((SourceHolderViewPager) viewer.findViewById(R.id.openitem_pager)).getCurrentSourceHolderFragment();
            assertEquals(FileSourceHolderFragment.class, page.getClass());
            assertEquals("report.pdf", ((TextView) page.getView().findViewById(R.id.openitem_lblname)).getText().toString());
            assertTrue(((ViewGroup) page.getView().findViewById(R.id.openitem_layitemdetails)).getChildCount() > 0);
            LayerDrawable cover = (LayerDrawable) page.getView().findViewById(R.id.itemContainer).findViewById(R.id.fileThumb).getBackground();
            assertTrue(cover.findDrawableByLayerId(R.id.file_thumbnail_icon) instanceof BitmapDrawable);
        }
    }
}
