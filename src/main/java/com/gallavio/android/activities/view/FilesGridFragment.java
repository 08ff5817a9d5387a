/*
 * Configures the inherited full-source fragment for the files family: a document grid controller,
 * a FamilyMediaAdapter whose sections come from the last_modified field, a list layout and
 * placeholder index 256.
 */
package com.gallavio.android.activities.view;

import androidx.recyclerview.widget.RecyclerView;

import app.family.FamilyDocsGridController;

import com.gallavio.android.activities.FamilyFullSourceFragment;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.screen.ScreenView;

import app.media.plugin.MediaTypePluginRegistry;

import adapter.FamilyMediaAdapter;

/**
 * Fragment showing the files source as a list.
 */
public class FilesGridFragment extends FamilyFullSourceFragment {

    /**
     * Lists the "files" source, grouped by last modified, from source 256.
     */
    public FilesGridFragment() {
        super();
    }

    @Override
    protected String getFamilyKey() {
        return "files";
    }

    @Override
    protected ThumbnailsGridViewController createController() {
        // Besides this fragment, the controller also receives the inherited controller field; the
        // gallery fragment passes only itself.
        return new FamilyDocsGridController(this, controller);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is kept in the inherited cursorAdapter field before it is returned. Its
        // resolver needs the host activity to be a ScreenView, because of the cast.
        cursorAdapter = new FamilyMediaAdapter(MediaTypePluginRegistry.createResolver((ScreenView) getHostActivity()),
                getPresenter(), createSectionFactory("last_modified"));
        return cursorAdapter;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    protected int getPlaceholderIndex() {
        return 256;
    }
}
