/*
 * Configures the inherited full-source fragment for the gallery family: a gallery grid controller,
 * a ListFamilyAdapter sectioned by last_modified, a mosaic layout and placeholder index 2048.
 */
package com.gallavio.android.activities.view;

import androidx.recyclerview.widget.RecyclerView;

import app.family.FamilyGalleryGridController;

import com.gallavio.android.activities.FamilyFullSourceFragment;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.screen.ScreenView;

import app.media.plugin.MediaTypePluginRegistry;

import adapter.ListFamilyAdapter;

/**
 * Fragment showing the gallery source as a mosaic.
 */
public class GalleryGridFragment extends FamilyFullSourceFragment {

    /**
     * Shows the "gallery" source as a mosaic, grouped by last modified, from source 2048.
     */
    public GalleryGridFragment() {
        super();
    }

    @Override
    protected ThumbnailsGridViewController createController() {
        return new FamilyGalleryGridController(this);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Unlike the files adapter, this one is given getSpanCount(). It is stored in the
        // inherited cursorAdapter field, and the host activity must be a ScreenView for the cast.
        cursorAdapter = new ListFamilyAdapter(MediaTypePluginRegistry.createResolver((ScreenView) getHostActivity()),
                getPresenter(), createSectionFactory("last_modified"), getSpanCount());
        return cursorAdapter;
    }

    @Override
    protected int getPlaceholderIndex() {
        return 2048;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Mosaic here, where the files fragment uses List.
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    protected String getFamilyKey() {
        return "gallery";
    }
}
