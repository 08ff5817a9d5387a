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
     * Shows the "gallery" source as a mosaic, grouped by last modified, capped at 2048 items.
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
        // Stored in the base field playing and returned. It also takes the grid settings.
        playing = new ListFamilyAdapter(MediaTypePluginRegistry.createResolver((ScreenView) getHostScreen()),
                getItemsSource(), getGroupBy("last_modified"), getGridSettings());
        return playing;
    }

    @Override
    protected int getMaxItems() {
        return 2048;
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    protected String getSourceName() {
        return "gallery";
    }
}
